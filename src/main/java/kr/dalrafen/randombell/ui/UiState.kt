package kr.dalrafen.randombell.ui

import kr.dalrafen.randombell.data.ClipPreparer
import kr.dalrafen.randombell.model.Track

/** What the main screen shows: the stored state, the permissions and the running work. */
data class UiState(
    val hasFolder: Boolean = false,
    val folderName: String = "",
    val tracks: List<Track> = emptyList(),
    val scanning: Boolean = false,
    val scanFound: Int = 0,
    val scanCurrent: Int = 0,
    val scanTotal: Int = 0,
    val autoEnabled: Boolean = false,
    val lastSwitchAt: Long = 0L,
    val currentTitle: String? = null,
    val canWriteSettings: Boolean = false,
    val phoneGranted: Boolean = false,
    val notificationsGranted: Boolean = false,
    val storageGranted: Boolean = false,
    val batteryIgnored: Boolean = false,
    val preparing: ClipPreparer.Progress? = null,
    val message: String? = null,
)

/** True while any permission or setting that the automatic switch needs is missing. */
fun needsSetup(state: UiState): Boolean =
    !state.canWriteSettings || !state.phoneGranted || !state.notificationsGranted ||
        !state.storageGranted || !state.batteryIgnored
