/*
 * Launches MainActivity under Robolectric on a fixed 411×891 dp xhdpi screen. It checks the start
 * state, prints every text of the unmerged semantics tree and saves a PNG of the window. Native
 * graphics mode makes Canvas drawing into the Bitmap produce real pixels, so the screenshot shows
 * the screen.
 */
package sa.ralrelin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sa.ralrelin.ui.localized

/**
 * The start: DesertApp from the manifest, MainActivity launched, its texts printed and the screen
 * written to target/screenshots/main.png (`mvn -q test -Dtest=AppStartTest`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartTest {
    /**
     * The rule launches the activity before the test and exposes both the activity and its Compose
     * tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheMapScreen() {
        rule.waitForIdle()
        val app = rule.activity.application as DesertApp
        // The region list must hold exactly 13 entries. Adding or removing a region breaks this
        // check.
        assertTrue(app.regions.all.size == 13)
        // The text is looked up in Arabic, so this check holds only when the app starts in Arabic.
        rule.onNodeWithText(localized(true, R.string.ui_search_places_or_coordinates_5)).assertExists()
        assertTrue(find(rule.activity.window.decorView) is MapView)
        val texts = mutableListOf<String>()
        // Walks the tree depth-first, so a parent's texts are listed before its children's.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps each child's text separate rather than merged into its clickable
        // parent.
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen texts:\n" + texts.joinToString("\n"))
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. A zero width or height at this point
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates the missing folders.
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * Searches depth-first and returns the first MapView, or null if the tree holds none.
     */
    private fun find(view: View): View? = if (view is MapView) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
