/*
 * Dialogs of the main screen. OffsetDialog edits a track's start through a text field and a slider
 * that share one remembered text state. PreparingDialog shows clip progress and cannot be closed
 * by the user. The delete and help dialogs only confirm or explain, and every choice is reported
 * through callbacks.
 */
package kr.dalrafen.randombell.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kr.dalrafen.randombell.data.ClipPreparer
import kr.dalrafen.randombell.model.Track

/** Sets where a track's clip starts, in whole seconds. */
@Composable
fun OffsetDialog(track: Track, onPreview: (Long) -> Unit, onSave: (Long) -> Unit, onDismiss: () -> Unit) {
    // Keyed by track.uri, so another track starts from its own stored value, shown in whole
    // seconds: 95 500 ms shows as "95".
    val text = remember(track.uri) { mutableStateOf((track.startMs / 1000).toString()) }
    val maxSeconds = track.maxStartMs / 1000f
    // Text that is not a number counts as 0, and "12" gives 12 000 ms; the value is not clamped
    // here.
    val startMs = (text.value.toLongOrNull() ?: 0L) * 1000
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("시작 위치") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(track.name)
                OutlinedTextField(
                    value = text.value,
                    onValueChange = OffsetInputFilter(text),
                    label = { Text("시작 (초)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Only the slider's position is clamped to 0..maxSeconds. Its range is at least
                // 0..1 so it stays valid when maxStartMs is under a second.
                Slider(
                    value = (startMs / 1000f).coerceIn(0f, maxSeconds),
                    onValueChange = OffsetSliderUpdate(text),
                    valueRange = 0f..maxSeconds.coerceAtLeast(1f),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("0:00 ~ ${formatClock(track.maxStartMs)}")
                Row {
                    TextButton(onClick = OffsetResetAction(text)) { Text("처음부터") }
                    // Preview and save both get startMs as computed in this composition, that is,
                    // as typed.
                    TextButton(onClick = OffsetPreviewAction(onPreview, startMs)) { Text("여기부터 듣기") }
                }
            }
        },
        confirmButton = { TextButton(onClick = OffsetSaveAction(onSave, startMs, onDismiss)) { Text("저장") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

/** Shown while the ticked tracks are turned into clips; it cannot be dismissed. */
@Composable
fun PreparingDialog(progress: ClipPreparer.Progress) {
    // Back press and outside taps are off and there is no button, so the dialog stays until its
    // caller stops showing it.
    AlertDialog(
        onDismissRequest = PreparingDialogDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("벨소리 준비 중") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${progress.done}/${progress.total} ${progress.name}")
                // A zero total shows an empty bar instead of dividing by zero.
                LinearProgressIndicator(
                    progress = { if (progress.total > 0) progress.done.toFloat() / progress.total else 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {},
    )
}

@Composable
fun DeleteConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("만든 벨소리를 모두 지울까요?") },
        text = { Text("벨소리 폴더의 클립을 모두 지웁니다. 다시 쓰려면 '준비하기'를 눌러야 합니다.") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("지우기") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("취소") } },
    )
}

@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("사용법") },
        text = {
            Text(
                "1. 음악 폴더를 고릅니다.\n" +
                    "2. 벨소리로 쓸 곡을 체크합니다.\n" +
                    "3. '시작 위치'로 곡마다 시작할 곳을 정합니다.\n" +
                    "4. '준비하기'를 누르면 곡마다 30초 이하의 벨소리를 만듭니다.\n" +
                    "5. '시스템 설정 변경' 권한을 허용합니다.\n" +
                    "6. '지금 바꾸기'를 누르거나, 자동 바꾸기를 켜면 통화가 끝날 때마다 벨소리가 바뀝니다.",
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
    )
}
