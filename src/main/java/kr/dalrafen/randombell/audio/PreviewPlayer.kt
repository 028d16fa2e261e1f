/*
 * Plays a short preview of an audio Uri through one MediaPlayer held by this singleton. play stops
 * any current preview, then prepares the new one asynchronously. Once prepared, a coroutine on the
 * main dispatcher calls stop after lengthMs. Errors, completion and that timer all end in stop,
 * which cancels the timer and releases the player.
 */
package kr.dalrafen.randombell.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 미리보기용 일회성 플레이어. 동시에 한 개만 동작.
 */
object PreviewPlayer {
    private var player: MediaPlayer? = null
    private var stopJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun play(
        context: Context,
        uri: Uri,
        startMs: Long,
        lengthMs: Long = 15_000L,
        onError: (String) -> Unit = {},
    ) {
        // Stopping first keeps at most one preview alive and cancels the earlier timer.
        stop()
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            mp.setDataSource(context, uri)
            mp.setOnPreparedListener { p ->
                // 시작 위치가 있으면 onSeekComplete 이후에 재생을 시작한다.
                if (startMs > 0) {
                    // With a positive startMs, playback starts only after the seek finishes.
                    p.setOnSeekCompleteListener { s -> runCatching { s.start() } }
                    runCatching { p.seekTo(startMs.toInt()) }
                } else {
                    p.start()
                }
                stopJob = scope.launch {
                    delay(lengthMs)
                    // The identity check means a late timer cannot end a newer preview.
                    if (player === p) stop()
                }
            }
            mp.setOnErrorListener { _, what, extra ->
                onError("미리듣기를 재생하지 못했습니다 ($what/$extra)")
                stop()
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                true
            }
            mp.setOnCompletionListener { stop() }
            mp.prepareAsync()
        } catch (e: Exception) {
            onError(e.message ?: "미리듣기를 재생하지 못했습니다")
            stop()
        }
    }

    fun stop() {
        stopJob?.cancel()
        stopJob = null
        val p = player
        player = null
        if (p != null) {
            // Each call is wrapped separately, so release still runs if stop throws.
            runCatching { p.stop() }
            runCatching { p.release() }
        }
    }
}
