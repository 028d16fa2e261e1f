/*
 * Holds the main screen's state in a StateFlow and turns user actions into changes to the
 * persisted AppState. Each write goes through save, which updates the Store and copies the stored
 * fields back into the UI state. refresh adds the permission checks and the current ringtone
 * title. Scanning, preparing, rotating and deleting run in viewModelScope, with RotationEngine and
 * RingtonePublisher work moved to Dispatchers.IO. Their results come back through the message
 * field, which messageShown clears.
 */
package kr.dalrafen.randombell.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.dalrafen.randombell.audio.PreviewPlayer
import kr.dalrafen.randombell.data.ClipPreparer
import kr.dalrafen.randombell.data.LibraryScanner
import kr.dalrafen.randombell.model.AppState
import kr.dalrafen.randombell.model.Store
import kr.dalrafen.randombell.model.Track
import kr.dalrafen.randombell.ring.RingtonePublisher
import kr.dalrafen.randombell.ring.RotationEngine

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val app get() = getApplication<Application>()
    private val store = Store.get(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    init {
        refresh()
    }

    /** Reads the stored state, the permissions and the current ringtone into the UI state. */
    fun refresh() {
        // Stored fields are shown first, then the system-derived ones; rotateNow, setAuto,
        // deleteAllClips and prepare call refresh again after they change the ringtone.
        showStored(store.load())
        val pm = app.getSystemService(PowerManager::class.java)
        _state.update {
            // Notifications count as granted below Android 13, and storage counts as granted from
            // Android 10 on, as no runtime permission is asked for them there.
            it.copy(
                currentTitle = RingtonePublisher.currentTitle(app),
                canWriteSettings = Settings.System.canWrite(app),
                phoneGranted = granted(Manifest.permission.READ_PHONE_STATE),
                notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    granted(Manifest.permission.POST_NOTIFICATIONS),
                storageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                    granted(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                batteryIgnored = pm?.isIgnoringBatteryOptimizations(app.packageName) == true,
            )
        }
    }

    private fun showStored(stored: AppState) = _state.update {
        it.copy(
            hasFolder = stored.treeUri != null,
            folderName = stored.folderName,
            tracks = stored.tracks,
            autoEnabled = stored.autoEnabled,
            lastSwitchAt = stored.lastSwitchAt,
        )
    }

    private fun granted(permission: String) =
        app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * store.update returns the new stored state, which is mirrored into the UI at once.
     */
    private fun save(transform: (AppState) -> AppState) = showStored(store.update(transform))

    private fun show(message: String?) = _state.update { it.copy(message = message) }

    fun messageShown() = show(null)

    fun onFolderPicked(uri: Uri) {
        // A failing permission grant is ignored; the folder is still saved and scanned.
        runCatching {
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Falls back to the URI's last path segment, then to an empty name.
        val name = DocumentFile.fromTreeUri(app, uri)?.name ?: uri.lastPathSegment.orEmpty()
        save { it.copy(treeUri = uri.toString(), folderName = name) }
        rescan()
    }

    fun rescan() {
        // Without a stored folder nothing happens and the scan fields keep their values.
        val treeUri = store.load().treeUri ?: return
        _state.update { it.copy(scanning = true, scanFound = 0, scanCurrent = 0, scanTotal = 0) }
        viewModelScope.launch {
            try {
                val found = LibraryScanner.scan(
                    app, Uri.parse(treeUri),
                    onFound = { n -> _state.update { it.copy(scanFound = n) } },
                    onProgress = { current, total ->
                        _state.update { it.copy(scanCurrent = current, scanTotal = total) }
                    },
                )
                // The scan result decides which tracks exist and their order. A known URI keeps
                // its stored track, with the new name, path and duration copied in, so selection,
                // start position and clip fields survive. Tracks no longer found are dropped.
                save { stored ->
                    val known = stored.tracks.associateBy { it.uri }
                    val merged = found.map { s ->
                        known[s.uri]?.copy(name = s.name, relativePath = s.relativePath, durationMs = s.durationMs)
                            ?: Track(s.uri, s.name, s.relativePath, s.durationMs)
                    }
                    stored.copy(tracks = merged)
                }
            } catch (e: IOException) {
                show(e.message)
            } finally {
                _state.update { it.copy(scanning = false) }
            }
        }
    }

    private fun updateTracks(transform: (Track) -> Track) =
        save { it.copy(tracks = it.tracks.map(transform)) }

    fun toggleSelect(uri: String) = updateTracks { if (it.uri == uri) it.copy(selected = !it.selected) else it }

    fun selectAll(selected: Boolean) = updateTracks { it.copy(selected = selected) }

    fun saveStart(uri: String, startMs: Long) = updateTracks { if (it.uri == uri) it.copy(startMs = startMs) else it }

    fun previewTrack(uri: String, startMs: Long, name: String) {
        PreviewPlayer.play(app, Uri.parse(uri), startMs, onError = { show("$name: $it") })
    }

    fun stopPreview() = PreviewPlayer.stop()

    fun previewRandom() {
        // Only ticked tracks with a fresh clip can be previewed; with none, a hint is shown
        // instead.
        val pick = store.load().tracks.filter { it.selected && it.hasFreshClip }.randomOrNull()
            ?: return show("준비된 벨소리가 없습니다. 곡을 선택하고 '준비하기'를 눌러 주세요")
        show("미리듣기: ${pick.name}")
        PreviewPlayer.play(app, Uri.parse(pick.clipUri), 0L, onError = { show(it) })
    }

    fun prepare() {
        // Works on a snapshot of the stored tracks; the dialog's total is the number of ticked
        // tracks.
        val tracks = store.load().tracks
        _state.update { it.copy(preparing = ClipPreparer.Progress(0, tracks.count { t -> t.selected }, "")) }
        viewModelScope.launch {
            try {
                val outcome = ClipPreparer.prepare(
                    app, tracks,
                    onProgress = { p -> _state.update { it.copy(preparing = p) } },
                    onTrackReady = { ready ->
                        save { s -> s.copy(tracks = s.tracks.map { if (it.uri == ready.uri) ready else it }) }
                    },
                )
                save { it.copy(tracks = outcome.tracks) }
                val ready = outcome.tracks.count { it.selected && it.hasFreshClip }
                // One message: the ready count, then one line per failure.
                show((listOf("${ready}곡의 벨소리가 준비되었습니다") + outcome.failures).joinToString("\n"))
                if (store.load().autoEnabled) {
                    // With auto mode on, ensureActive runs on IO and any message it returns is
                    // shown.
                    withContext(Dispatchers.IO) { RotationEngine.ensureActive(app) }.message?.let { show(it) }
                    refresh()
                }
            } finally {
                // Clearing preparing closes the progress dialog, even when prepare throws.
                _state.update { it.copy(preparing = null) }
            }
        }
    }

    fun rotateNow() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { RotationEngine.rotate(app) }
            refresh()
            show(if (result.ok) "벨소리를 '${result.trackName}'(으)로 바꿨습니다" else result.message)
        }
    }

    fun setAuto(on: Boolean) {
        // The flag is stored at once; only turning it on calls ensureActive, whose message is
        // shown only on failure.
        save { it.copy(autoEnabled = on) }
        if (!on) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { RotationEngine.ensureActive(app) }
            refresh()
            if (!result.ok) show(result.message)
        }
    }

    fun deleteAllClips() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { RingtonePublisher.deleteAll(app) }
            // After the files are removed, every track drops its clipUri and clipKey so none
            // points at a deleted clip.
            updateTracks { it.copy(clipUri = null, clipKey = null) }
            refresh()
            show("만든 벨소리를 모두 지웠습니다")
        }
    }

    /**
     * The result of this system screen is picked up when MainActivity.onResume calls refresh.
     */
    fun openWriteSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName))
        )
    }

    fun requestIgnoreBatteryOptimizations(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        )
    }
}
