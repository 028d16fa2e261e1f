/*
 * Launches with nothing stored and checks the first-run screen: the folder prompt and button, a
 * disabled refresh, the menu and one banner ad. It then prints every text on screen and draws the
 * window into `target/screen.png`. Native graphics mode makes `draw` render real pixels into the
 * bitmap.
 */
package kr.dalrafen.randombell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.google.android.gms.ads.AdView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Also the README's start command: prints the screen's texts and saves target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    /**
     * Walks the view tree depth-first and collects every `AdView` found.
     */
    private fun adViews(view: View): List<AdView> = when (view) {
        is AdView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { adViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun mainScreenShowsOnboardingTopBarAndBanner() {
        val scenario = launch()
        compose.onNodeWithText("음악 폴더를 골라 주세요").assertIsDisplayed()
        compose.onNodeWithText("폴더 선택").assertIsDisplayed()
        // Refresh stays disabled while no folder has been chosen.
        compose.onNodeWithContentDescription("새로고침").assertIsNotEnabled()
        compose.onNodeWithContentDescription("메뉴").assertIsDisplayed()
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            // `single()` also requires exactly one banner in the window.
            assertEquals("광고", adViews(root).single().text)
            // Gathers the text of every semantics node that defines `Text`, so the printed list
            // covers the whole Compose screen.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("Screen texts: " + (texts + adViews(root).map { it.text }).joinToString(" | "))
            // The bitmap matches the decor view's size, so the saved image covers the whole
            // window.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the `target` folder must already
            // exist there.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
