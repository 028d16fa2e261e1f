/*
 * Cuts a time range out of an audio file into an MPEG-4 file holding AAC. makeClip opens the
 * source with MediaExtractor, picks its first audio track and seeks to the start. It then hands
 * the extractor and a MediaMuxer to copy when the track is already AAC, or to transcode otherwise.
 * transcode pumps data on one thread: feedDecoder pushes compressed samples into a decoder, the
 * decoded PCM goes through EncoderSink into an AAC encoder, and EncoderSink.drain moves encoded
 * frames to the muxer. All written timestamps are relative to the range start, so a clip begins at
 * zero.
 */
package kr.dalrafen.randombell.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import kr.dalrafen.randombell.model.Track

/**
 * 원본 곡의 한 구간을 AAC(MP4) 클립으로 만든다.
 * AAC 원본은 샘플을 그대로 옮기고, 그 밖의 형식은 디코딩한 뒤 AAC 로 인코딩한다.
 */
object ClipMaker {

    private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC
    /**
     * Each dequeue waits up to 10 ms; a negative index means nothing was ready, and the caller
     * tries again on its next pass.
     */
    private const val TIMEOUT_US = 10_000L
    private const val EOS = MediaCodec.BUFFER_FLAG_END_OF_STREAM

    /** 앱 내부의 작업 파일. RingtonePublisher.deleteAll 이 이 폴더를 비운다. */
    fun workFileFor(context: Context, track: Track): File =
        File(File(context.filesDir, "clips").apply { mkdirs() }, fileNameFor(track))

    /** "RB_" 로 시작하고, 곡과 클립 키마다 다른 표시 이름. */
    fun fileNameFor(track: Track): String {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar become
        // underscores, and the name is cut to 40 characters, so "a/b" becomes "a_b".
        val base = track.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(40)
        // A name-based UUID is deterministic, so the same uri and clip key give the same name and
        // a changed clip key gives a new one; only the first eight characters are kept.
        val id = UUID.nameUUIDFromBytes("${track.uri}|${track.clipKey()}".toByteArray()).toString().take(8)
        return "RB_${base}_$id.m4a"
    }

    /**
     * Writes sourceUri from startMs to startMs + lengthMs into outFile; startMs 5000 and lengthMs
     * 30000 keep samples timed 5 000 000 to 35 000 000 µs. On any exception outFile is deleted and
     * the exception rethrown, so no half-written clip is left.
     */
    fun makeClip(context: Context, sourceUri: Uri, startMs: Long, lengthMs: Long, outFile: File) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            // Any error while opening the source is rethrown as an IOException with a readable
            // message, keeping the cause.
            try {
                extractor.setDataSource(context, sourceUri, null)
            } catch (e: Exception) {
                throw IOException("원본 파일을 열 수 없습니다", e)
            }
            // The first track whose MIME type starts with audio/ is used; a file with no such
            // track fails here.
            val index = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
            } ?: throw IOException("오디오를 읽을 수 없는 파일입니다")
            val format = extractor.getTrackFormat(index)
            extractor.selectTrack(index)
            val startUs = startMs * 1000
            val endUs = startUs + lengthMs * 1000
            // The previous sync sample may lie before startUs; copy skips such samples and
            // transcode drops the PCM decoded from them.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            outFile.parentFile?.mkdirs()
            // The muxer is only created after the source has been checked, and is kept in muxer so
            // the finally block can release it.
            val out = MediaMuxer(outFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = out
            if (format.getString(MediaFormat.KEY_MIME) == AAC) {
                copy(extractor, format, out, startUs, endUs)
            } else {
                transcode(extractor, format, out, startUs, endUs)
            }
            // stop writes the end of the MP4 file; without it the output is not playable.
            out.stop()
        } catch (e: Exception) {
            outFile.delete()
            throw e
        } finally {
            // runCatching keeps a failing release from replacing the exception in flight and from
            // skipping extractor.release.
            runCatching { muxer?.release() }
            extractor.release()
        }
    }

    /** AAC 원본: 구간 안의 샘플을 그대로 옮긴다. */
    private fun copy(extractor: MediaExtractor, format: MediaFormat, muxer: MediaMuxer, startUs: Long, endUs: Long) {
        // The source format is reused as is, so the clip keeps its codec data, sample rate and
        // channel count.
        val track = muxer.addTrack(format)
        muxer.start()
        // Each sample must fit in this buffer: the source's KEY_MAX_INPUT_SIZE when present,
        // otherwise 1 shl 16 = 65 536 bytes.
        val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            1 shl 16
        }
        val buffer = ByteBuffer.allocateDirect(size)
        val info = MediaCodec.BufferInfo()
        while (true) {
            buffer.clear()
            val read = extractor.readSampleData(buffer, 0)
            if (read < 0) break
            val time = extractor.sampleTime
            if (time > endUs) break
            // Samples before startUs are skipped, and kept ones are shifted: with startUs 5 000
            // 000, a sample at 5 023 000 µs is written at 23 000 µs.
            if (time >= startUs) {
                val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, read, time - startUs, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(track, buffer, info)
            }
            if (!extractor.advance()) break
        }
    }

    /** 그 밖의 형식: 디코더의 PCM 을 AAC 인코더에 넣는다. */
    private fun transcode(extractor: MediaExtractor, input: MediaFormat, muxer: MediaMuxer, startUs: Long, endUs: Long) {
        // The encoder keeps the source's sample rate and channel count, at 128 kbps AAC LC.
        val rate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val output = MediaFormat.createAudioFormat(AAC, rate, channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        val decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!)
        val encoder = MediaCodec.createEncoderByType(AAC)
        try {
            decoder.configure(input, null, null, 0)
            decoder.start()
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            // Bytes per second assume two bytes per sample per channel: 44 100 Hz stereo gives 44
            // 100 × 2 × 2 = 176 400.
            val sink = EncoderSink(encoder, muxer, rate * channels * 2L)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var decoded = false
            // Each pass feeds at most one sample, takes at most one decoder output and drains at
            // most one encoder output; the loop ends only once the encoder has emitted its
            // end-of-stream buffer.
            while (!sink.done) {
                if (!inputDone) inputDone = feedDecoder(extractor, decoder, endUs)
                if (!decoded) {
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index >= 0) {
                        decoded = info.flags and EOS != 0
                        val pcm = decoder.getOutputBuffer(index)!!
                        pcm.limit(info.offset + info.size)
                        pcm.position(info.offset)
                        // A decoded buffer that starts before startUs is emptied whole by moving
                        // its position to its limit. It is still passed to write so that an
                        // end-of-stream flag on it is not lost.
                        if (info.presentationTimeUs < startUs) pcm.position(pcm.limit())
                        sink.write(pcm, (info.presentationTimeUs - startUs).coerceAtLeast(0L), decoded)
                        decoder.releaseOutputBuffer(index, false)
                    }
                }
                sink.drain()
            }
        } finally {
            runCatching { decoder.stop() }
            decoder.release()
            runCatching { encoder.stop() }
            encoder.release()
        }
    }

    /** 원본 샘플 하나를 디코더에 넣는다. 구간이 끝나면 EOS 를 넣고 true 를 돌려준다. */
    private fun feedDecoder(extractor: MediaExtractor, decoder: MediaCodec, endUs: Long): Boolean {
        // Returns false without reading when no input buffer frees up within the timeout, so the
        // sample stays in the extractor for the next try.
        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return false
        val buffer = decoder.getInputBuffer(index)!!
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        val time = extractor.sampleTime
        // A negative size means the source is exhausted; either case queues an empty end-of-stream
        // buffer, and the true result stops further feeding.
        if (size < 0 || time > endUs) {
            decoder.queueInputBuffer(index, 0, 0, 0, EOS)
            return true
        }
        decoder.queueInputBuffer(index, 0, size, time, 0)
        extractor.advance()
        return false
    }

    /** PCM 을 인코더 입력 크기로 나눠 넣고, 인코더 출력을 muxer 에 쓴다. */
    private class EncoderSink(
        private val encoder: MediaCodec,
        private val muxer: MediaMuxer,
        private val bytesPerSecond: Long,
    ) {
        /**
         * Set by drain when the encoder hands back its end-of-stream buffer; transcode loops until
         * then.
         */
        var done = false
        /**
         * -1 until startTrack has added the muxer track; the check there adds the track and starts
         * the muxer only once.
         */
        private var track = -1
        private val info = MediaCodec.BufferInfo()

        /**
         * Spreads pcm over as many encoder input buffers as needed and advances the timestamp by
         * the bytes queued: 4096 bytes at 176 400 bytes per second add 4 096 000 000 / 176 400 =
         * 23 219 µs. The endOfStream part of the loop condition still queues an end-of-stream
         * buffer when pcm is empty, with size 0.
         */
        fun write(pcm: ByteBuffer, timeUs: Long, endOfStream: Boolean) {
            var time = timeUs
            while (pcm.hasRemaining() || endOfStream) {
                val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                // While no input buffer is free, encoder output is drained so that the encoder's
                // output side does not stay full.
                if (index < 0) {
                    drain()
                    continue
                }
                val buffer = encoder.getInputBuffer(index)!!
                buffer.clear()
                val n = minOf(buffer.remaining(), pcm.remaining())
                // A duplicate with a lowered limit lets put copy exactly n bytes without touching
                // pcm's own limit.
                val part = pcm.duplicate()
                part.limit(pcm.position() + n)
                buffer.put(part)
                pcm.position(pcm.position() + n)
                // The end-of-stream flag goes only on the buffer that takes the last bytes, and
                // write then returns.
                val last = endOfStream && !pcm.hasRemaining()
                encoder.queueInputBuffer(index, 0, n, time, if (last) EOS else 0)
                time += n * 1_000_000L / bytesPerSecond
                if (last) return
            }
        }

        fun drain() {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            // The output format carries the codec data; the muxer track is added from it.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startTrack()
            } else if (index >= 0) {
                // Codec-config buffers and empty buffers are not written as samples, as the muxer
                // gets that data through the output format. startTrack also runs here in case data
                // comes before a format change was seen.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    startTrack()
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index)!!, info)
                }
                encoder.releaseOutputBuffer(index, false)
                if (info.flags and EOS != 0) done = true
            }
        }

        private fun startTrack() {
            if (track >= 0) return
            // The muxer takes no new track after start, so this runs once, guarded by track.
            track = muxer.addTrack(encoder.outputFormat)
            muxer.start()
        }
    }
}
