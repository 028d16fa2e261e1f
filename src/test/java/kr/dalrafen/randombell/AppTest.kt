package kr.dalrafen.randombell

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import host.DocumentTreeProvider
import host.MediaStoreProvider
import java.io.File
import kr.dalrafen.randombell.model.Store
import kr.dalrafen.randombell.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity with the stand-ins of stubs/ registered and a fresh Store. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Application = ApplicationProvider.getApplicationContext()
    val music = File(context.cacheDir, "music")
    lateinit var media: MediaStoreProvider
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun registerStandIns() {
        // Singletons that would keep an earlier test's application.
        Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        DocumentTreeProvider.root = music.apply { mkdirs() }
        Robolectric.setupContentProvider(DocumentTreeProvider::class.java, DocumentTreeProvider.AUTHORITY)
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    fun store(): Store = Store.get(context)

    /** Waits for the app's background work, running what it hands back to the main thread. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /** Answers the folder picker that the app started with the stand-in's tree. */
    fun answerPicker(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(DocumentTreeProvider.treeUri()))
    }
}
