/*
 * Describes one audio file and derives where its clip starts, how long the clip runs, and whether
 * a saved clip still matches those values.
 */
package kr.dalrafen.randombell.model

data class Track(
    val uri: String,
    val name: String,
    val relativePath: String,
    val durationMs: Long,
    val selected: Boolean = false,
    val startMs: Long = 0L,
    val clipUri: String? = null,
    val clipKey: String? = null,
) {
    val maxStartMs: Long get() = (durationMs - MIN_TAIL_MS).coerceAtLeast(0L)

    fun effectiveStartMs(): Long = startMs.coerceIn(0L, maxStartMs)

    /**
     * With duration 100000 and startMs 90000, the start is 90000 and the length is 10000. A
     * duration of 0 gives 30000, and every result lies between 1000 and 30000.
     */
    fun clipLengthMs(): Long = (if (durationMs > 0) durationMs - effectiveStartMs() else CLIP_LENGTH_MS)
        .coerceIn(1_000L, CLIP_LENGTH_MS)

    fun clipKey(): String = "${effectiveStartMs()}/${clipLengthMs()}"

    /**
     * A saved clip counts only while its stored key equals the key for the current start and
     * length, so changing startMs marks it stale.
     */
    val hasFreshClip: Boolean get() = clipUri != null && clipKey == clipKey()

    /**
     * "Music/Bells/a.mp3" gives "Music/Bells", and a path with no slash gives an empty string.
     */
    val folderLabel: String get() = relativePath.substringBeforeLast('/', "")
}
