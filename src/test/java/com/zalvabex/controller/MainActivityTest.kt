package com.zalvabex.controller

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvabex.controller.network.ConnectionManager
import com.zalvabex.controller.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun setUp() = ConnectionManager.disableRemoteMode()

    @After fun tearDown() = StandIns.stop()

    private fun launch(state: JSONObject? = StandIns.defaultState()): ActivityScenario<MainActivity> {
        if (state != null) {
            StandIns.start(state)
            StandIns.pointAppAt(context)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTabsAndTeam() {
        launch().use {
            waitFor("Minnesota Wild")
            listOf("Home", "Controls", "Settings", "Logs", "Network").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun homeShowsNextGameRefreshesOnResumeAndExpandsPreview() {
        launch().use { scenario ->
            waitFor("Chicago Blackhawks  @  Minnesota Wild")
            compose.onNodeWithText("2027-01-05  7:00 PM  •  FUT").assertExists()
            compose.onNodeWithText("Connection: LOCAL • 127.0.0.2").assertExists()
            compose.onNodeWithText("Skip Next Game: No").assertExists()
            StandIns.sign!!.state.put("skip_next_game", true)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("Skip Next Game: Yes")
            assert(compose.onAllNodesWithText("MIN @ DAL", substring = true).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Upcoming Games ▼").performClick()
            waitFor("MIN @ DAL")
        }
    }

    @Test
    fun homeShowsScoreAndPeriodOfLiveGame() {
        val state = StandIns.defaultState()
        val games = state.getJSONArray("schedule")
        val game = (0 until games.length()).map { games.getJSONObject(it) }.first { it.getLong("game_id") == 2026020588L }
        game.put("state", "LIVE").put("home_score", 2).put("away_score", 1).put("period", 2)
            .put("seconds_remaining", 754).put("intermission", true)
        launch(state).use {
            waitFor("LIVE GAME")
            compose.onNodeWithText("CHI 1 - 2 MIN").assertExists()
            compose.onNodeWithText("2nd  •  12:34  •  Intermission").assertExists()
        }
    }

    @Test
    fun fullScheduleListsGamesInSectionsAndBackReturns() {
        launch().use {
            waitFor("Full Schedule")
            waitFor("Upcoming Games")
            compose.onNodeWithText("Full Schedule").performClick()
            waitFor("2026–27 FULL SCHEDULE")
            compose.onNodeWithText("NEXT GAME").assertExists()
            compose.onNodeWithText("PLAYOFFS").assertExists()
            compose.onNodeWithText("MIN  @  DAL").assertExists()
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNodeWithText("PRESEASON").assertExists()
            compose.onNodeWithText("REGULAR SEASON").assertExists()
            compose.onNodeWithText("‹ Back").performClick()
            waitFor("Open Controls")
        }
    }

    @Test
    fun logsShowLinesSearchNarrowsAndLoadOlderAddsOlderPage() {
        val state = StandIns.defaultState()
        state.put("logs", JSONArray((1..150).map {
            JSONObject().put("timestamp", "2026-12-15 18:00:00,000").put("source", "LEDs").put("message", "entry %03d".format(it))
        }))
        launch(state).use {
            compose.onNodeWithText("Logs").performClick()
            waitFor("entry 150")
            assert(compose.onAllNodesWithText("entry 050", substring = true).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Search logs").performTextInput("entry 14")
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("entry 150", substring = true).fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText("entry 140", substring = true).assertExists()
            compose.onNodeWithText("Search logs").performTextClearance()
            waitFor("entry 150")
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNodeWithText("Load Older Logs  ↑").performClick()
            waitFor("entry 001")
        }
    }

    @Test
    fun unreachableSignShowsErrorAndRetryFindsItByDiscovery() {
        StandIns.pointAppAt(context, "127.0.0.9")
        launch(state = null).use {
            waitFor("NHL LED Sign could not be found.", 20_000)
            StandIns.start()
            compose.onNodeWithText("Retry").performClick()
            waitFor("Minnesota Wild", 20_000)
            compose.onNodeWithText("Connection: LOCAL • 127.0.0.2").assertExists()
        }
    }
}
