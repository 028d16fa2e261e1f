/*
 * Compose pieces of the main screen. Each card wraps its content in InfoCard, a full-width card
 * with a title and 8 dp spacing. The cards hold no state of their own: they render UiState fields
 * that AppViewModel fills in and hand user actions to callbacks from their caller. TrackRow shows
 * one track with its own tick, preview and start-position actions.
 */
package kr.dalrafen.randombell.ui

import android.os.Build
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kr.dalrafen.randombell.model.Track

@Composable
private fun InfoCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
fun OnboardingCard(onPickFolder: () -> Unit) {
    InfoCard("음악 폴더를 골라 주세요") {
        Text("고른 폴더의 곡 가운데 체크한 곡이 벨소리 후보가 됩니다.")
        Button(onClick = onPickFolder) { Text("폴더 선택") }
    }
}

@Composable
fun NoFolderHintItem() {
    Text(
        "하위 폴더의 음악 파일까지 모두 찾아 목록에 보여 줍니다.",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

@Composable
fun FolderCard(state: UiState, onPickFolder: () -> Unit, onRescan: () -> Unit) {
    // An empty folder name falls back to a generic title.
    InfoCard(state.folderName.ifEmpty { "음악 폴더" }) {
        Text("${state.tracks.size}곡")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onPickFolder) { Text("폴더 변경") }
            OutlinedButton(onClick = onRescan, enabled = !state.scanning) { Text("다시 검색") }
        }
    }
}

@Composable
fun ScanningCard(state: UiState) {
    InfoCard("음악 파일을 찾는 중…") {
        // Once a total is known the bar is determinate, so 12 of 48 fills a quarter. Before that
        // only the found count shows, with an indeterminate bar, and no division by a zero total
        // takes place.
        if (state.scanTotal > 0) {
            Text("곡 정보 읽는 중 ${state.scanCurrent}/${state.scanTotal}")
            LinearProgressIndicator(
                progress = { state.scanCurrent.toFloat() / state.scanTotal },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text("찾은 곡 ${state.scanFound}개")
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun EmptyTracksCard(onRescan: () -> Unit, onPickFolder: () -> Unit) {
    InfoCard("이 폴더에는 음악 파일이 없습니다") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRescan) { Text("다시 검색") }
            OutlinedButton(onClick = onPickFolder) { Text("다른 폴더 선택") }
        }
    }
}

@Composable
fun AutoCard(
    state: UiState,
    onToggleAuto: (Boolean) -> Unit,
    onRotateNow: () -> Unit,
    onPreviewRandom: () -> Unit,
) {
    InfoCard("벨소리 바꾸기") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("통화가 끝날 때마다 자동으로 바꾸기", Modifier.weight(1f))
            Switch(checked = state.autoEnabled, onCheckedChange = onToggleAuto)
        }
        Text("현재 벨소리: ${state.currentTitle ?: "없음"}")
        // A lastSwitchAt of 0 means no switch yet, so the line is hidden.
        if (state.lastSwitchAt > 0) {
            // lastSwitchAt is read as epoch milliseconds and shown as month, day and 24-hour time
            // in the device's time zone.
            Text("마지막 변경: " + DateFormat.format("M월 d일 HH:mm", state.lastSwitchAt))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onRotateNow) { Text("지금 바꾸기") }
            OutlinedButton(onClick = onPreviewRandom) { Text("무작위 미리듣기") }
        }
    }
}

@Composable
private fun PermissionRow(label: String, onClick: () -> Unit) {
    // The whole row and its button call the same onClick.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onClick = onClick) { Text("허용") }
    }
}

@Composable
fun PermissionCard(
    state: UiState,
    onOpenWriteSettings: () -> Unit,
    onRequestPermission: (String) -> Unit,
    onRequestBattery: () -> Unit,
) {
    InfoCard("필요한 권한") {
        if (!state.canWriteSettings) PermissionRow("시스템 설정 변경 (벨소리 지정)", onOpenWriteSettings)
        // Storage is only asked below Android 10, in line with refresh, which counts it as granted
        // from 10 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !state.storageGranted) {
            PermissionRow("저장공간 (벨소리 파일 저장)", StoragePermissionAction(onRequestPermission))
        }
        if (!state.phoneGranted) {
            PermissionRow("전화 상태 (통화 종료 감지)", ReadPhoneStatePermissionAction(onRequestPermission))
        }
        // Notifications are only asked on Android 13 and later, where they need a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !state.notificationsGranted) {
            PermissionRow("알림 (바뀐 벨소리 알림)", NotificationPermissionAction(onRequestPermission))
        }
        if (!state.batteryIgnored) PermissionRow("배터리 최적화 제외", onRequestBattery)
    }
}

@Composable
fun ListHeader(state: UiState, onSelectAll: () -> Unit, onDeselectAll: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ticked count over total, for example 3/20곡.
        Text("${state.tracks.count { it.selected }}/${state.tracks.size}곡 선택", Modifier.weight(1f))
        TextButton(onClick = onSelectAll) { Text("모두 선택") }
        TextButton(onClick = onDeselectAll) { Text("선택 해제") }
    }
}

@Composable
fun TrackRow(track: Track, onToggle: () -> Unit, onPreview: () -> Unit, onOffsetClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = track.selected, onCheckedChange = TrackToggleAction(onToggle))
        Column(Modifier.weight(1f)) {
            Text(track.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOf(track.folderLabel, formatClock(track.durationMs)).filter { it.isNotEmpty() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // Only shown when a start has been set; it shows effectiveStartMs, not the raw
            // startMs.
            if (track.startMs != 0L) {
                Text("시작 ${formatClock(track.effectiveStartMs())}", style = MaterialTheme.typography.bodySmall)
            }
        }
        IconButton(onClick = onPreview) { Icon(Icons.Default.PlayArrow, contentDescription = "미리듣기") }
        TextButton(onClick = onOffsetClick) { Text("시작 위치") }
    }
}

/** Room below the last row, so the prepare button never covers it. */
@Composable
fun TrackListFooterItem() {
    Spacer(Modifier.height(72.dp))
}
