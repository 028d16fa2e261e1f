/*
 * Base class for the app's Robolectric tests. Before each test it clears the static `Store` and
 * view-model-factory instances so they are rebuilt for the new application. It also roots
 * `DocumentTreeProvider` at a folder in the cache directory and registers it and
 * `MediaStoreProvider` under their authorities. A test then typically writes files with `audio()`
 * or prepares them with `storePrepared()`, starts `MainActivity` through `launch()`, and drives
 * the screen with `compose`. `waitFor` runs main-thread work while it polls, and every scenario
 * started through `launch()` is closed after the test.
 */
package kr.dalrafen.randombell

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import host.DocumentTreeProvider
import host.MediaStoreProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.dalrafen.randombell.data.ClipPreparer
import kr.dalrafen.randombell.model.AppState
import kr.dalrafen.randombell.model.Store
import kr.dalrafen.randombell.model.Track
import kr.dalrafen.randombell.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Starts MainActivity with the stand-ins of stubs/ registered and a fresh Store. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The empty rule starts no activity itself; it finds the Compose content of activities started
     * through `ActivityScenario`.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This folder is the root of the document tree, so files written here are what the app scans.
     */
    val music = File(context.cacheDir, "music")
    /**
     * Assigned in `registerStandIns`; tests query it to count the clips that were published to the
     * media collection.
     */
    lateinit var media: MediaStoreProvider
    /**
     * Collected so that `closeActivities` can close every activity a test opened.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun registerStandIns() {
        // Singletons that would keep an earlier test's application.
        Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The factory caches its instance statically; clearing it makes view models use this
        // test's application.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The root is set before the provider is registered so its documents resolve under this
        // folder from the first query.
        DocumentTreeProvider.root = music.apply { mkdirs() }
        // Registered under its own authority so that `treeUri()` and the document uris built from
        // it resolve to this provider.
        Robolectric.setupContentProvider(DocumentTreeProvider::class.java, DocumentTreeProvider.AUTHORITY)
        // Registered under the media authority, so the app's inserts into `MediaStore` land here
        // and this handle can query them.
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    fun store(): Store = Store.get(context)

    /** Waits for the app's background work, running what it hands back to the main thread. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // The main looper is idled on each poll so that results posted back from background work
        // get to run. `waitUntil` polls for up to 5,000 ms and throws if the condition never
        // becomes true.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Answers the folder picker that the app started with the stand-in's tree. */
    fun answerPicker(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        // This takes the intent the app started for a result. The app must have launched the
        // picker before this is called.
        val started = shadowOf(it).nextStartedActivityForResult
        // Delivers `RESULT_OK` with the tree uri, which the app's picker callback receives as the
        // chosen folder.
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(DocumentTreeProvider.treeUri()))
    }

    /** A ticked track of the music folder whose audio the extractor serves. */
    fun audio(name: String, mime: String = MediaFormat.MIMETYPE_AUDIO_AAC, readable: Boolean = true): Track {
        // A small file is enough for the document to exist. Its audio content is served separately
        // below.
        File(music, name).writeText("x")
        // The document id is `root/<name>`, the same form the scan test uses for nested files such
        // as `root/rock/A.ogg`.
        val uri = DocumentsContract.buildDocumentUriUsingTree(DocumentTreeProvider.treeUri(), "root/$name")
        // With `readable = false`, no track is registered for this uri. Preparing it then fails,
        // as the broken-file case in `PrepareTest` expects.
        if (readable) {
            // The source gets one 44,100 Hz stereo track of the given mime type with 4,096 bytes
            // of sample data. `PrepareTest` expects a copied clip to be exactly that length.
            ShadowMediaExtractor.addTrack(
                DataSource.toDataSource(context, uri), MediaFormat.createAudioFormat(mime, 44_100, 2), ByteArray(4096) { it.toByte() },
            )
        }
        // Example: `audio("a.m4a")` gives a ticked track named `a`, file name `a.m4a`, duration
        // 60,000 ms, with no clip yet.
        return Track(uri.toString(), name.substringBeforeLast('.'), name, 60_000, selected = true)
    }

    /** Prepares the tracks with the app's own ClipPreparer and stores them as the folder's list. */
    fun storePrepared(vararg tracks: Track): List<Track> {
        // `runBlocking` is needed because `prepare` is a suspend function.
        val outcome = runBlocking { ClipPreparer.prepare(context, tracks.toList()) }
        // The whole stored state is replaced, so anything stored earlier in the test is discarded.
        store().update { AppState(treeUri = DocumentTreeProvider.treeUri().toString(), folderName = "music", tracks = outcome.tracks) }
        // These returned tracks carry their clip uri and key, so tests can compare them with the
        // ringtone setting.
        return outcome.tracks
    }

    /**
     * `MODE_ERRORED` makes the write-settings check fail, which is how tests deny that permission.
     */
    fun allowWriteSettings(allowed: Boolean) = shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}
