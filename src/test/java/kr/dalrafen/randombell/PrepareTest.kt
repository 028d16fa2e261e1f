/*
 * Tests clip preparation and what the app does with prepared clips. Pressing prepare publishes one
 * `RB_*.m4a` clip for each ticked track, and running it again changes nothing. An undecodable
 * source is reported while another source is transcoded. "Rotate now" sets a different clip as the
 * ringtone, or asks for the write-settings permission if it is missing. A random preview plays one
 * of the clips. Cleanup keeps both the clip that is the current ringtone and the clips it was told
 * to keep.
 */
package kr.dalrafen.randombell

import android.media.MediaFormat
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import host.DocumentTreeProvider
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kr.dalrafen.randombell.data.ClipPreparer
import kr.dalrafen.randombell.model.AppState
import kr.dalrafen.randombell.ring.RingtonePublisher
import kr.dalrafen.randombell.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer

class PrepareTest : AppTest() {

    /**
     * Published clips are counted in the primary external audio collection, which the registered
     * `media` provider serves.
     */
    private val ringtones = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /**
     * Queries the provider object directly and returns the display name of each row.
     */
    private fun published(): List<String> = media.query(ringtones, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
        .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    private fun ringtone() = Settings.System.getString(context.contentResolver, Settings.System.RINGTONE)

    @Test
    fun prepareTurnsTheTickedTracksIntoRingtonesOnce() {
        // Only the first two tracks are ticked, so the third must never get a clip.
        val tracks = listOf(audio("a.m4a"), audio("b.m4a"), audio("c.m4a").copy(selected = false))
        // Stored without clips, so the button press is what does the preparing.
        store().update { AppState(treeUri = DocumentTreeProvider.treeUri().toString(), folderName = "music", tracks = tracks) }
        val scenario = launch()
        lateinit var vm: AppViewModel
        // Uses the activity as the view-model owner, so this is the same view model the screen
        // uses.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        compose.onNodeWithText("준비하기").performClick()
        // `preparing` goes back to null when the work ends, which is the only sign that it is
        // done.
        waitFor { vm.state.value.preparing == null }
        assertEquals(2, published().size)
        assertTrue(published().all { it.startsWith("RB_") && it.endsWith(".m4a") })
        // Stored tracks keep their order: a, b, then the unticked c.
        val (a, b, c) = store().load().tracks
        assertTrue(a.hasFreshClip && b.hasFreshClip)
        assertNull(c.clipUri)
        // A second run over tracks whose clips are still fresh must publish nothing new and leave
        // the stored tracks unchanged.
        compose.onNodeWithText("준비하기").performClick()
        waitFor { vm.state.value.preparing == null }
        assertEquals(2, published().size)
        assertEquals(listOf(a, b, c), store().load().tracks)
    }

    @Test
    fun anUnreadableSourceIsReportedWhileAnotherIsTranscoded() {
        // A codec that copies its input straight to its output. It is registered as the MP3
        // decoder and the AAC encoder, so the MP3 source goes through decoding and encoding
        // unchanged.
        val copy = ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy)
        val mp3 = audio("song.mp3", MediaFormat.MIMETYPE_AUDIO_MPEG)
        // Has no extractor data, so preparing it fails.
        val broken = audio("broken.m4a", readable = false)
        val outcome = runBlocking { ClipPreparer.prepare(context, listOf(mp3, broken)) }
        assertEquals(1, outcome.failures.size)
        // Each failure message starts with the track's name followed by `: `.
        assertTrue(outcome.failures.single().startsWith("broken: "))
        // `first()` is the MP3 track, which comes first in the input list.
        val clip = outcome.tracks.first()
        assertTrue(clip.hasFreshClip)
        // 4,096 bytes, the sample data registered in `audio()`, shows that all of the data passed
        // through the copy codec into the published clip.
        assertEquals(4096L, context.contentResolver.openAssetFileDescriptor(Uri.parse(clip.clipUri), "r")!!.use { it.length })
    }

    @Test
    fun rotateNowSetsAnotherPreparedClipAsTheRingtone() {
        allowWriteSettings(true)
        val (a, b) = storePrepared(audio("a.m4a"), audio("b.m4a"))
        // `a` is marked as the last track used, so with only two prepared clips the rotation must
        // pick `b`.
        store().update { it.copy(lastTrackUri = a.uri) }
        launch()
        compose.onNodeWithText("지금 바꾸기").performClick()
        // The snackbar appears after the background switch finishes, so the test polls for its
        // text.
        waitFor { compose.onAllNodesWithText("벨소리를 'b'(으)로 바꿨습니다").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(b.clipUri, ringtone())
        assertEquals(b.uri, store().load().lastTrackUri)
        compose.onNodeWithText("벨소리를 'b'(으)로 바꿨습니다").assertIsDisplayed()
    }

    @Test
    fun rotateNowWithoutTheWriteSettingsPermissionAsksForIt() {
        // Writing settings is denied, so the rotation must only show a request and leave the
        // ringtone unset.
        allowWriteSettings(false)
        storePrepared(audio("a.m4a"), audio("b.m4a"))
        launch()
        compose.onNodeWithText("지금 바꾸기").performClick()
        waitFor { compose.onAllNodesWithText("'시스템 설정 변경' 권한을 허용해 주세요").fetchSemanticsNodes().isNotEmpty() }
        assertNull(ringtone())
    }

    @Test
    fun previewRandomPlaysAPreparedClip() {
        val clips = storePrepared(audio("a.m4a"), audio("b.m4a")).map { Uri.parse(it.clipUri) }
        var player: ShadowMediaPlayer? = null
        // Every source reports a 30,000 ms length, so the player can prepare whichever clip is
        // chosen.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // Captures the player the app creates, so its source can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        launch()
        compose.onNodeWithText("무작위 미리듣기").performClick()
        // No wait is needed: the assertion expects the player to be created and given its source
        // during the click.
        assertTrue(player!!.sourceUri in clips)
    }

    @Test
    fun cleanupKeepsTheCurrentRingtonesClip() {
        val (a, b, c) = storePrepared(audio("a.m4a"), audio("b.m4a"), audio("c.m4a"))
        // `a` is made the current ringtone directly, without the app.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse(a.clipUri))
        // Only `b` is in the keep set, so `a` survives only because it is the ringtone and `c` is
        // removed.
        RingtonePublisher.cleanup(context, setOf(b.clipUri!!))
        assertTrue(RingtonePublisher.exists(context, a.clipUri))
        assertTrue(RingtonePublisher.exists(context, b.clipUri))
        // `exists` may return false or null for a removed clip; `assertNotEquals(true, …)` accepts
        // either.
        assertNotEquals(true, RingtonePublisher.exists(context, c.clipUri))
    }
}
