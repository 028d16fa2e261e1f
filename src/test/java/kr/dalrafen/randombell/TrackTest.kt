/*
 * Tests the track rows and the `Track` rules. Ticking a row or choosing select all or none updates
 * the header count and the store together. Saving a start position stores it in milliseconds and
 * marks the prepared clip as out of date. The start input accepts up to six digits. The start
 * position and clip length are kept within fixed bounds. Previewing a track plays it from its
 * start position.
 */
package kr.dalrafen.randombell

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import host.DocumentTreeProvider
import kr.dalrafen.randombell.model.AppState
import kr.dalrafen.randombell.model.Track
import kr.dalrafen.randombell.ui.OffsetInputFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class TrackTest : AppTest() {

    /**
     * Builds an unprepared track at `host.documents`, with a 60,000 ms duration and a zero start
     * by default. Rows built this way start unticked, as the first test's `0/3` header shows.
     */
    private fun track(name: String, durationMs: Long = 60_000, startMs: Long = 0) =
        Track("content://host.documents/tree/root/document/$name", name, "$name.mp3", durationMs, startMs = startMs)

    /**
     * Replaces the stored state with this folder and these tracks, then opens the screen.
     */
    private fun launchWith(vararg tracks: Track) {
        store().update { AppState(treeUri = DocumentTreeProvider.treeUri().toString(), folderName = "music", tracks = tracks.toList()) }
        launch()
    }

    @Test
    fun tickingOneRowAndSelectingAllOrNoneShowInTheHeaderAndStore() {
        launchWith(track("a"), track("b"), track("c"))
        compose.onNodeWithText("0/3곡 선택").assertIsDisplayed()
        // The checkboxes follow the row order, so index 1 is track `b`.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[1].performClick()
        compose.onNodeWithText("1/3곡 선택").assertIsDisplayed()
        assertEquals(listOf(false, true, false), store().load().tracks.map { it.selected })
        compose.onNodeWithText("모두 선택").performClick()
        compose.onNodeWithText("3/3곡 선택").assertIsDisplayed()
        assertTrue(store().load().tracks.all { it.selected })
        compose.onNodeWithText("선택 해제").performClick()
        compose.onNodeWithText("0/3곡 선택").assertIsDisplayed()
        assertTrue(store().load().tracks.none { it.selected })
    }

    @Test
    fun savingAStartStoresItAndMakesThePreparedClipStale() {
        // The stored key is computed from the track as it stands now, so the clip counts as fresh
        // until a field that feeds the key changes.
        val prepared = track("a").let { it.copy(clipUri = "content://media/external_primary/audio/media/1", clipKey = it.clipKey()) }
        assertTrue(prepared.hasFreshClip)
        launchWith(prepared)
        compose.onNodeWithText("시작 위치").performClick()
        // The input is in seconds: `12` is stored as 12,000 ms and shown as `0:12`.
        compose.onNode(hasSetTextAction()).performTextReplacement("12")
        compose.onNodeWithText("저장").performClick()
        val saved = store().load().tracks.single()
        assertEquals(12_000L, saved.startMs)
        // Changing the start makes the stored clip key out of date, so this clip must be prepared
        // again.
        assertFalse(saved.hasFreshClip)
        compose.onNodeWithText("시작 0:12").assertIsDisplayed()
    }

    @Test
    fun startInputTakesAtMostSixDigits() {
        val text = mutableStateOf("12")
        // Input with a non-digit, or with more than six digits, is rejected and leaves the text
        // unchanged; six digits is the maximum accepted.
        OffsetInputFilter(text)("1a")
        assertEquals("12", text.value)
        OffsetInputFilter(text)("1234567")
        assertEquals("12", text.value)
        OffsetInputFilter(text)("123456")
        assertEquals("123456", text.value)
    }

    @Test
    fun trackKeepsItsStartAndClipWithinTheRules() {
        // Duration 20,000 ms with start 18,000 ms: the effective start becomes 17,000 ms and the
        // clip is 3,000 ms long.
        val song = track("a", durationMs = 20_000, startMs = 18_000)
        assertEquals(17_000L, song.effectiveStartMs())
        assertEquals(3_000L, song.clipLengthMs())
        // In a 2,000 ms track, a 1,000 ms start falls back to 0.
        assertEquals(0L, track("short", durationMs = 2_000, startMs = 1_000).effectiveStartMs())
        // A 500 ms track still gets a 1,000 ms clip length.
        assertEquals(1_000L, track("tiny", durationMs = 500).clipLengthMs())
        // The clip length is capped at 30,000 ms. A zero (unknown) duration also gets 30,000 ms.
        assertEquals(30_000L, track("long", durationMs = 300_000, startMs = 10_000).clipLengthMs())
        assertEquals(30_000L, track("unknown", durationMs = 0).clipLengthMs())
    }

    @Test
    fun previewPlaysTheTrackFromItsEffectiveStart() {
        val song = track("a", startMs = 12_000)
        // Gives the track's uri a 60,000 ms length, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(song.uri)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        launchWith(song)
        // The first row's preview button.
        compose.onAllNodesWithContentDescription("미리듣기")[0].performClick()
        // The test waits until the player is actually playing, not just created.
        waitFor { player?.isReallyPlaying == true }
        assertEquals(Uri.parse(song.uri), player!!.sourceUri)
        // 12,000 ms is the track's effective start, since it lies well inside the 60,000 ms
        // duration.
        assertEquals(12_000, player!!.currentPositionRaw)
    }
}
