/*
 * Holds the chosen folder, its tracks, the auto flag, and the last track with its switch time, as
 * one immutable value that the store reads and saves.
 */
package kr.dalrafen.randombell.model

data class AppState(
    val treeUri: String? = null,
    val folderName: String = "",
    val tracks: List<Track> = emptyList(),
    val autoEnabled: Boolean = false,
    val lastTrackUri: String? = null,
    val lastSwitchAt: Long = 0L,
)
