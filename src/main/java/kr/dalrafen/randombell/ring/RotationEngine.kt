/*
 * Picks a random ringtone from the user's selected tracks that have a fresh clip and makes it the
 * device default. Both public calls load state under one shared Mutex, filter to usable tracks and
 * hand off to apply. ensureActive returns early when the current default already matches a usable
 * clip. apply chooses a track, publishes it, then records it in Store, and returns failures as
 * Result values.
 */
package kr.dalrafen.randombell.ring

import android.content.Context
import android.net.Uri
import kr.dalrafen.randombell.model.Store
import kr.dalrafen.randombell.model.Track
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 벨소리를 무작위로 교체하는 핵심 엔진
 */
object RotationEngine {

    /** 교체 작업을 직렬화해 동시에 돌지 않도록 한다 */
    private val mutex = Mutex()

    /**
     * A failed Result carries a user-facing message; a successful Result carries the chosen
     * track's name.
     */
    data class Result(
        val ok: Boolean,
        val trackName: String? = null,
        val message: String? = null,
    )

    /** 현재 기본 벨소리가 사용 가능한 곡 중 하나인지 확인하고, 아니면 한 곡으로 맞춘다 */
    suspend fun ensureActive(context: Context): Result = mutex.withLock {
        val state = Store.get(context).load()
        val eligible = usableTracks(state.tracks)
        if (eligible.isEmpty()) return Result(false, message = "먼저 곡을 선택하고 '준비하기'를 눌러 주세요")

        // The match is an exact string comparison with clipUri, so a differently formatted URI for
        // the same file counts as out of sync and triggers a new pick.
        val currentClip = RingtonePublisher.currentUri(context)?.toString()
        val synced = eligible.firstOrNull { it.clipUri == currentClip }
        if (synced != null) return Result(true, trackName = synced.name)

        return apply(context, eligible, exclude = null)
    }

    /** 직전 곡과 다른 곡으로 무작위 교체한다 */
    suspend fun rotate(context: Context): Result = mutex.withLock {
        val state = Store.get(context).load()
        val eligible = usableTracks(state.tracks)
        if (eligible.isEmpty()) return Result(false, message = "먼저 곡을 선택하고 '준비하기'를 눌러 주세요")
        // The exclusion compares against Track.uri, not clipUri.
        return apply(context, eligible, exclude = state.lastTrackUri)
    }

    private fun usableTracks(tracks: List<Track>): List<Track> =
        tracks.filter { it.selected && it.hasFreshClip }

    private fun apply(context: Context, candidates: List<Track>, exclude: String?): Result {
        // For example, candidates A, B and C with exclude B give a pool of A and C. With a single
        // candidate, or when every track matches exclude, the full list is kept and the last track
        // may repeat.
        val pool = if (candidates.size > 1 && exclude != null) {
            candidates.filterNot { it.uri == exclude }.ifEmpty { candidates }
        } else {
            candidates
        }
        // The clip check runs after exclusion, so if every remaining clip is missing it fails
        // rather than falling back to the excluded track.
        val ready = pool.filter { RingtonePublisher.exists(context, it.clipUri) }
        if (ready.isEmpty()) {
            return Result(false, message = "벨소리 파일이 없습니다. '준비하기'를 다시 눌러 주세요")
        }

        val pick = ready.random()
        val contentUri = Uri.parse(pick.clipUri!!)
        return try {
            // Store is written only after setDefault returns, so a failed publish leaves
            // lastTrackUri unchanged.
            RingtonePublisher.setDefault(context, contentUri)
            Store.get(context).update {
                it.copy(lastTrackUri = pick.uri, lastSwitchAt = System.currentTimeMillis())
            }
            Result(true, trackName = pick.name)
        } catch (e: SecurityException) {
            Result(false, message = "'시스템 설정 변경' 권한을 허용해 주세요")
        } catch (e: Exception) {
            Result(false, message = e.message ?: "벨소리를 바꾸지 못했습니다")
        }
    }
}
