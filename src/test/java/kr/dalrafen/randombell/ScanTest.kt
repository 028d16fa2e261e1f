/*
 * Tests folder scanning and the stored library. Picking a folder lists only its audio files, each
 * with its folder path and duration. A new activity shows the stored list without scanning again.
 * A rescan keeps the existing ticks and start positions and adds new files unticked. An empty
 * folder shows its own card. Audio is recognised by mime type or else by extension. The store
 * falls back to defaults on a corrupt file and drops entries that have no uri.
 */
package kr.dalrafen.randombell

import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import host.DocumentTreeProvider
import java.io.File
import kr.dalrafen.randombell.data.LibraryScanner
import kr.dalrafen.randombell.model.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class ScanTest : AppTest() {

    /**
     * Creates any missing parent folders, so nested paths such as `rock/live/c.m4a` can be written
     * directly.
     */
    private fun file(path: String) = File(music, path).apply { parentFile!!.mkdirs(); writeText("x") }

    /**
     * Returns the scenario still open. The wait ends only when both the expected number of tracks
     * is stored and the rescan button is enabled again, which means the scan has finished.
     */
    private fun pickFolder(expected: Int) = launch().also {
        compose.onNodeWithText("폴더 선택").performClick()
        answerPicker(it)
        waitFor { store().load().tracks.size == expected && compose.onAllNodes(hasText("다시 검색") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pickingAFolderListsItsAudioSortedWithFolderLabels() {
        file("b.mp3")
        file("rock/A.ogg")
        file("rock/live/c.m4a")
        // Not audio, so it must be left out of the list.
        file("notes.txt")
        // Only `A.ogg` gets a duration: 65,000 ms, which the list shows as `1:05`. The other
        // tracks show `0:00`.
        val uri = DocumentsContract.buildDocumentUriUsingTree(DocumentTreeProvider.treeUri(), "root/rock/A.ogg")
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000",
        )
        // Closed here because the second half of the test shows the list in a fresh activity.
        pickFolder(3).close()
        val state = store().load()
        assertEquals("music", state.folderName)
        assertEquals(listOf("A", "b", "c"), state.tracks.map { it.name })
        // The label is the path relative to the chosen folder, and empty for files directly in it;
        // for example `rock/live/c.m4a` gives `rock/live`.
        assertEquals(listOf("rock", "", "rock/live"), state.tracks.map { it.folderLabel })
        // A new activity shows the stored folder and tracks without scanning again.
        launch()
        // The list comes from the store alone; nothing is scanned again in this activity.
        compose.onNodeWithText("3곡").assertIsDisplayed()
        compose.onNodeWithText("rock · 1:05").assertIsDisplayed()
        compose.onNodeWithText("rock/live · 0:00").assertIsDisplayed()
    }

    @Test
    fun rescanKeepsATickedTrackAndAddsNewOnesUnticked() {
        file("a.mp3")
        pickFolder(1)
        // `a` is ticked with a 5,000 ms start before the rescan, so the test can check that both
        // survive it.
        store().update { s -> s.copy(tracks = s.tracks.map { it.copy(selected = true, startMs = 5_000) }) }
        file("b.mp3")
        // The activity opened by `pickFolder(1)` is still showing, so its rescan button is used.
        compose.onNodeWithText("다시 검색").performClick()
        waitFor { store().load().tracks.size == 2 }
        val (a, b) = store().load().tracks
        assertTrue(a.selected)
        assertEquals(5_000L, a.startMs)
        // `b` is new to the list and comes in unticked.
        assertFalse(b.selected)
    }

    @Test
    fun emptyFolderShowsTheEmptyTracksCard() {
        file("notes.txt")
        pickFolder(0)
        compose.onNodeWithText("이 폴더에는 음악 파일이 없습니다").assertIsDisplayed()
        compose.onNodeWithText("다른 폴더 선택").assertIsDisplayed()
    }

    @Test
    fun audioIsToldByMimeTypeOrElseByExtension() {
        assertTrue(LibraryScanner.isAudio("track.bin", "audio/flac"))
        assertTrue(LibraryScanner.isAudio("Song.MP3", "application/octet-stream"))
        assertFalse(LibraryScanner.isAudio("cover.jpg", "image/jpeg"))
        assertFalse(LibraryScanner.isAudio("README", null))
    }

    @Test
    fun storeFallsBackOnACorruptFileAndDropsEntriesWithoutAUri() {
        val file = File(context.filesDir, "randombell.json")
        // A file that is not valid JSON makes `load()` return the default `AppState` instead of
        // throwing.
        file.writeText("{not json")
        assertEquals(AppState(), store().load())
        // The first track has no uri, so only `kept` should be loaded.
        file.writeText("""{"folderName":"m","tracks":[{"name":"no uri"},{"uri":"content://x/1","name":"kept"}]}""")
        // This clears the cached `Store`, so the next `load()` reads the rewritten file instead of
        // state already in memory.
        registerStandIns()
        assertEquals(listOf("kept"), store().load().tracks.map { it.name })
    }
}
