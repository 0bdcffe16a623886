/*
 * Launches MainActivity under Robolectric against the WeatherStub started by StubRule and waits
 * for the first forecast. It then visits every Screen in declaration order, saving a PNG of the
 * window under target/screens and printing the semantics text of each screen. StubRule runs first,
 * so the activity's first load already goes to the stub. The view model taken from the activity
 * supplies the wait condition, and menu clicks through the Compose rule drive the navigation. The
 * run ends by checking that some node is described as "AJK Forest Department".
 */
package com.evratec.forestweather

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.evratec.forestweather.data.MapLayer
import com.evratec.forestweather.stubs.Scenario
import com.evratec.forestweather.ui.Screen
import com.evratec.forestweather.ui.WeatherViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the weather stand-in on 127.0.0.1 (scenario from `-Dstub.*`), MainActivity
 * under Robolectric pointed at it, then a screenshot (target/screens/) and the text of each screen.
 * Not part of the test run; started with `-Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    /**
     * Order 0 brings the stub up before the activity rule launches MainActivity. The scenario is
     * read from system properties, so each run can choose the weather.
     */
    @get:Rule(order = 0) val stub = StubRule(Scenario.fromSystemProperties())
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test fun start() {
        println("Weather stand-in on ${stub.stub.url}")
        val vm = ViewModelProvider(rule.activity)[WeatherViewModel::class.java]
        // Waits up to 60 s for a forecast in state. Without this wait, the first screenshot could
        // be taken before any forecast has loaded.
        rule.waitUntil(60_000) { vm.state.value.forecast != null }
        val dir = File("target/screens").apply { mkdirs() }
        for (screen in Screen.entries) {
            if (screen != Screen.HOME) {
                // HOME is treated as already on screen at launch. Every other screen is reached by
                // opening the menu, then clicking its title.
                rule.onNodeWithContentDescription("Menu").performClick()
                rule.onNodeWithText(screen.title).performClick()
            }
            if (screen == Screen.MAP) {
                // The map waits for text containing "points ·" before the optional -Dmap.layer
                // switch. That property must name a MapLayer constant, or valueOf throws.
                rule.waitUntilAtLeastOneExists(hasText("points ·", substring = true), 60_000)
                System.getProperty("map.layer")?.let { rule.onNodeWithText(MapLayer.valueOf(it).label).performClick() }
            }
            rule.waitForIdle()
            val file = File(dir, "${screen.name.lowercase()}.png")
            // The drawing runs on the UI thread, and NATIVE graphics mode makes view.draw produce
            // real pixels. PNG is lossless, so the quality value of 100 has no effect.
            rule.runOnUiThread {
                val view = rule.activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== ${screen.title} (${file.path})")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
        check(rule.onAllNodes(hasContentDescription("AJK Forest Department")).fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * Walks the tree depth-first, taking a node's own Text entries and then its children's in
     * order. It reads the unmerged tree, so texts that would merge into a parent still appear
     * under their own node.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
