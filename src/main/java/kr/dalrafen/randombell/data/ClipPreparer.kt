/*
 * Turns each selected track into a ringtone clip, one at a time on the IO dispatcher: ClipMaker
 * cuts a work file, RingtonePublisher publishes it, and the new URI and key are written into a
 * copy of the input list. Per-track errors become messages rather than stopping the loop, and the
 * kept clip URIs are finally passed to cleanup.
 */
package kr.dalrafen.randombell.data

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kr.dalrafen.randombell.audio.ClipMaker
import kr.dalrafen.randombell.model.Track
import kr.dalrafen.randombell.ring.RingtonePublisher

/** 선택된 곡들을 순차 변환한다. */
object ClipPreparer {

    data class Progress(val done: Int, val total: Int, val name: String)
    /**
     * tracks is the whole input list with unselected tracks left unchanged, and failures holds one
     * "name: message" text for each track that threw.
     */
    data class Outcome(val tracks: List<Track>, val failures: List<String>)

    suspend fun prepare(
        context: Context,
        tracks: List<Track>,
        onProgress: (Progress) -> Unit = {},
        onTrackReady: (Track) -> Unit = {},
    ): Outcome = withContext(Dispatchers.IO) {
        val selected = tracks.filter { it.selected }
        val result = tracks.toMutableList()
        val failures = mutableListOf<String>()
        val keptUris = hashSetOf<String>()

        selected.forEachIndexed { i, track ->
            coroutineContext.ensureActive()
            // done counts the tracks finished before this one, so three selected tracks report 0,
            // 1 and 2 of 3, and the final call reports 3 of 3 with an empty name.
            onProgress(Progress(i, selected.size, track.name))
            val fixed = track.effectiveStartMs()
            val safeTrack = track.copy(startMs = fixed)
            val key = safeTrack.clipKey()
            // 클립 키가 같고 클립이 남아 있으면 재변환하지 않는다.
            if (track.clipUri != null && track.clipKey == key &&
                RingtonePublisher.exists(context, track.clipUri)
            ) {
                keptUris.add(track.clipUri)
                return@forEachIndexed
            }
            try {
                val out = ClipMaker.workFileFor(context, safeTrack)
                ClipMaker.makeClip(
                    context = context,
                    sourceUri = Uri.parse(track.uri),
                    startMs = fixed,
                    lengthMs = safeTrack.clipLengthMs(),
                    outFile = out,
                )
                val uri = RingtonePublisher.publish(
                    context = context,
                    file = out,
                    displayName = ClipMaker.fileNameFor(safeTrack),
                )
                val ready = safeTrack.copy(clipUri = uri.toString(), clipKey = key)
                // Matches by source URI, so only the first track with that URI is replaced.
                val idx = result.indexOfFirst { it.uri == track.uri }
                if (idx >= 0) result[idx] = ready
                keptUris.add(uri.toString())
                onTrackReady(ready)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += "${track.name}: ${e.message ?: "변환하지 못했습니다"}"
            }
        }
        onProgress(Progress(selected.size, selected.size, ""))

        // 사용 중인 클립 목록을 넘겨 정리한다. 정리 실패는 무시한다.
        if (keptUris.isNotEmpty()) {
            runCatching { RingtonePublisher.cleanup(context, keptUris) }
        }
        Outcome(result, failures)
    }
}
