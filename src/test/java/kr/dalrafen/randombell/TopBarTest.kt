/*
 * Tests the top bar and its overflow menu. Deleting all clips needs a confirmation: cancelling
 * keeps the clips and the stored tracks, and confirming removes the published clips and clears
 * each track's clip fields. Refresh rescans the stored folder. Help opens its dialog and closes it
 * again.
 */
package kr.dalrafen.randombell

import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import host.DocumentTreeProvider
import java.io.File
import kr.dalrafen.randombell.model.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TopBarTest : AppTest() {

    /**
     * Counts every row in the audio collection, which holds the app's published clips.
     */
    private fun publishedCount() = media.query(
        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null,
    ).use { it.count }

    /**
     * Opens the overflow menu, then taps the entry with the given text.
     */
    private fun menu(entry: String) {
        compose.onNodeWithContentDescription("메뉴").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    @Test
    fun deleteAllClipsAsksFirstThenRemovesThemAndTheirFields() {
        val prepared = storePrepared(audio("a.m4a"), audio("b.m4a"))
        launch()
        menu("만든 벨소리 모두 지우기")
        // Cancelling must leave both published clips and the stored tracks exactly as they were.
        compose.onNodeWithText("취소").performClick()
        assertEquals(2, publishedCount())
        assertEquals(prepared, store().load().tracks)
        menu("만든 벨소리 모두 지우기")
        compose.onNodeWithText("지우기").performClick()
        // Deletion runs in the background; the test waits until every track's uri and key are
        // cleared.
        waitFor { store().load().tracks.all { it.clipUri == null && it.clipKey == null } }
        assertEquals(0, publishedCount())
    }

    @Test
    fun refreshScansTheStoredFolderAgain() {
        // A folder is stored but no tracks, and the file is written after that, so only the
        // refresh can find it.
        store().update { AppState(treeUri = DocumentTreeProvider.treeUri().toString(), folderName = "music") }
        File(music, "a.mp3").writeText("x")
        launch()
        // The button is enabled because a folder is stored.
        compose.onNodeWithContentDescription("새로고침").assertIsEnabled().performClick()
        waitFor { store().load().tracks.size == 1 }
    }

    @Test
    fun helpOpensAndCloses() {
        launch()
        menu("도움말")
        compose.onNodeWithText("사용법").assertIsDisplayed()
        compose.onNodeWithText("닫기").performClick()
        // The help title is gone once the dialog is closed.
        assertTrue(compose.onAllNodesWithText("사용법").fetchSemanticsNodes().isEmpty())
    }
}
