/*
 * Renders the main screen from the view model's state and routes every user action back to `vm`.
 * `vm.state` is collected as Compose state. Screen-only flags for the overflow menu, the delete
 * confirmation, the help dialog and the track whose start is being edited are kept in remembered
 * `MutableState`s. Those flags are handed to the top-bar and list helpers, which set them; the
 * dialogs drawn after the `Scaffold` open whenever a flag is set or a value is non-null. A message
 * in the state is shown once as a snackbar and then cleared through `vm.messageShown()`.
 */
package kr.dalrafen.randombell.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kr.dalrafen.randombell.R
import kr.dalrafen.randombell.model.Track

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(vm: AppViewModel) {
    // Every new `UiState` the view model emits triggers recomposition. Lambdas read `state.value`
    // when they run, so they always see the latest state.
    val state = vm.state.collectAsState()
    val context = LocalContext.current
    // The tree picker returns null when the user backs out, so a cancelled pick never reaches the
    // view model.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) vm.onFolderPicked(uri)
    }
    // The grant result is ignored. Whatever the user answers, `vm.refresh()` re-reads the
    // permission flags from the system.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { vm.refresh() }
    // These flags use plain `remember`, so they reset when the activity is recreated; only the
    // view model's state survives.
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val helpOpen = remember { mutableStateOf(false) }
    // While this holds a track, the offset dialog is open for that track; null means the dialog is
    // closed.
    val offsetTarget = remember { mutableStateOf<Track?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val message = state.value.message
    // Keyed on the message, so a new message cancels a snackbar still showing. `showSnackbar`
    // suspends until the snackbar is dismissed; only then is the message cleared, so the same text
    // can be shown again later.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            vm.messageShown()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    MainScreenTopBarActions(vm, state, menuOpen, folderPicker, confirmDelete, helpOpen)
                        .invoke(this, currentComposer, 0)
                },
            )
        },
        bottomBar = { BannerAd(Modifier.fillMaxWidth()) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (state.value.tracks.isNotEmpty() && !state.value.scanning) {
                // The prepare button is hidden while the list is empty or a scan is running. Its
                // click handler is a function object built from `vm`.
                ExtendedFloatingActionButton(onClick = MainScreenPrepare(vm)) { Text("준비하기") }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The list helper adds its items to this `LazyColumn`'s scope and gets the launchers
            // it needs to start the picker and the permission request.
            MainScreenListContent(state, folderPicker, vm, permissionLauncher, context, offsetTarget).invoke(this)
        }
    }
    // Preview and save act on the track's uri. Dismissing stops any running preview before the
    // dialog closes.
    offsetTarget.value?.let { track ->
        OffsetDialog(
            track = track,
            onPreview = { startMs -> vm.previewTrack(track.uri, startMs, track.name) },
            onSave = { startMs -> vm.saveStart(track.uri, startMs) },
            onDismiss = {
                vm.stopPreview()
                offsetTarget.value = null
            },
        )
    }
    // The progress dialog stays up for as long as the view model keeps `preparing` non-null;
    // `PrepareTest` waits for it to go back to null.
    state.value.preparing?.let { PreparingDialog(it) }
    // The flag is cleared before the deletion starts, so the dialog closes even while the clips
    // are still being removed.
    if (confirmDelete.value) {
        DeleteConfirmDialog(
            onConfirm = {
                confirmDelete.value = false
                vm.deleteAllClips()
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
    // The help dialog's only way out is dismissing it, which clears the flag.
    if (helpOpen.value) HelpDialog(onDismiss = { helpOpen.value = false })
}
