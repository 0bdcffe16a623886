/*
 * Runs MainActivity in Compose tests against the stub server and checks each screen by its text.
 * The cases are the place picker, an error that shows no other place's forecast, day detail, the
 * model breakdown toggle, current conditions, menu navigation and the About cards. The view model
 * is read from the activity on each use. Its state serves both to wait for loads and to check the
 * selected day and screen, while clicks go through the Compose rule.
 */
package com.evratec.forestweather

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.evratec.forestweather.stubs.WeatherStub
import com.evratec.forestweather.ui.Format
import com.evratec.forestweather.ui.Screen
import com.evratec.forestweather.ui.WeatherViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screen jobs: place pick (2) and a place that fails to load, day detail (6), model breakdown (7), current conditions (9), About (16), navigation (17). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WeatherScreenTest {
    /**
     * StubRule comes first, so the app already points at the stub when the activity launches.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Declared as a getter, so each use asks the activity's ViewModelProvider again.
     */
    private val vm get() = ViewModelProvider(rule.activity)[WeatherViewModel::class.java]

    /**
     * Every test starts with a forecast loaded, waiting up to 30 s.
     */
    @Before fun forecastShown() = rule.waitUntil(30_000) { vm.state.value.forecast != null }

    /**
     * Scrolls the first node that supports scroll-to-node until a node containing the given text
     * is reached.
     */
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    @Test fun pickingAPlaceLoadsIt() {
        // The clickable place name opens the picker, where the entry text reads "Bagh · Bagh".
        rule.onNode(hasText("Muzaffarabad") and hasClickAction()).performClick()
        rule.onNodeWithText("Bagh · Bagh").performClick()
        rule.waitUntil(30_000) { vm.state.value.forecast?.place?.name == "Bagh" }
        rule.waitUntilAtLeastOneExists(hasText("Bagh") and hasClickAction())
    }

    @Test fun aPlaceThatFailsToLoadShowsNoOtherPlacesForecast() {
        // With the stub stopped, picking Kotli must fail with the network error and leave no NOW
        // card. The default place's forecast must not stay on show under the failed pick.
        stub.stub.stop()
        rule.onNode(hasText("Muzaffarabad") and hasClickAction()).performClick()
        rule.onNodeWithText("Kotli · Kotli").performClick()
        rule.waitUntil(30_000) { vm.state.value.error != null }
        rule.onNodeWithText("No internet connection. Check your network and retry.").assertExists()
        rule.onNodeWithText("NOW").assertDoesNotExist()
        // A new stub is started and stored in the rule, so the rule's after() stops this one.
        // Retry then loads Kotli.
        stub.stub = WeatherStub().start().pointAppHere()
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntil(30_000) { vm.state.value.forecast?.place?.name == "Kotli" }
        rule.onNodeWithText("NOW").assertExists()
    }

    @Test fun selectingADayShowsItsDetail() {
        val day = vm.state.value.days[2]
        // onFirst is used because the short day label may match more than one node. Clicking the
        // third day sets index 2 and shows its long date in upper case.
        rule.onAllNodesWithText(Format.dayShort(day.dateIso)).onFirst().performClick()
        assertEquals(2, vm.state.value.selectedDayIndex)
        rule.onNodeWithText(Format.dayLong(day.dateIso).uppercase()).assertExists()
    }

    @Test fun modelBreakdownTogglesEachModelsValues() {
        scrollTo("Show each model")
        rule.onNodeWithText("UK Met Office").assertDoesNotExist()
        // onNode expects a single toggleable node here. Once that switch is on, "UK Met Office"
        // appears near the spread section.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(isToggleable()).assertIsOn()
        scrollTo("Spread")
        rule.onNodeWithText("UK Met Office").assertExists()
    }

    @Test fun currentConditionsShowAtTheTop() {
        rule.onNodeWithText("NOW").assertExists()
        rule.onNodeWithText("Feels like", substring = true).assertExists()
        // The stand-in's reading is on the quarter hour, so its age is "just now" right after one.
        rule.onNode(hasText(" ago", substring = true) or hasText("just now", substring = true)).assertExists()
    }

    @Test fun menuReachesEveryScreen() {
        for (screen in Screen.entries.reversed()) {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNodeWithText(screen.title).performClick()
            assertEquals(screen, vm.state.value.screen)
            rule.onNodeWithText(screen.title).assertExists()
        }
    }

    @Test fun aboutShowsItsCards() {
        // go switches screens through the view model directly, without the menu.
        vm.go(Screen.ABOUT)
        rule.onNodeWithText("How the forecasts are produced").assertExists()
        rule.onNodeWithText("Decision support, not an official warning").assertExists()
        rule.onNodeWithText("Azad Jammu & Kashmir Forest Department").assertExists()
    }
}
