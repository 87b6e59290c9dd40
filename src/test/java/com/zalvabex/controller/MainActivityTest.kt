/*
 * Runs Robolectric Compose UI tests of MainActivity against a sign served on loopback. Each test
 * can start the StandIns with a JSON state, point the app's saved address at it and launch the
 * activity. It then waits for screen texts and, where needed, changes or reads the sign's state to
 * check the full round trip. setUp switches remote mode off and tearDown stops every server, so
 * each test begins local. The compose rule is empty: ActivityScenario supplies the composition
 * that its finders search.
 */
package com.zalvabex.controller

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvabex.controller.network.ConnectionManager
import com.zalvabex.controller.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity of its own; the finders only see content once launch has
     * started MainActivity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The pairing test switches remote mode on, and that flag lives on ConnectionManager rather
     * than on the test instance, so without this the next test could start remote.
     */
    @Before fun setUp() = ConnectionManager.disableRemoteMode()

    /**
     * The servers bind fixed ports on loopback addresses, so they must be shut before the next
     * test can bind the same addresses again.
     */
    @After fun tearDown() = StandIns.stop()

    /**
     * A null state starts nothing and leaves the saved address as the caller set it; the
     * unreachable-sign test relies on this to launch with no sign answering.
     */
    private fun launch(state: JSONObject? = StandIns.defaultState()): ActivityScenario<MainActivity> {
        if (state != null) {
            StandIns.start(state)
            StandIns.pointAppAt(context)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matching is by substring unless told otherwise, so "Minnesota Wild" also matches the line
     * "Chicago Blackhawks  @  Minnesota Wild". waitUntil throws once the timeout passes, failing
     * the test.
     */
    private fun waitFor(text: String, timeout: Long = 10_000, substring: Boolean = true) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTabsAndTeam() {
        launch().use {
            // The team name only appears once the sign's status has loaded, so the tabs are
            // checked after the app has got past connecting.
            waitFor("Minnesota Wild")
            listOf("Home", "Controls", "Settings", "Logs", "Network").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun homeShowsNextGameRefreshesOnResumeAndExpandsPreview() {
        launch().use { scenario ->
            waitFor("Chicago Blackhawks  @  Minnesota Wild")
            // The date and the "h:mm a" time come from SignStandIn.gameJson, which converts the
            // game's UTC start into the zone set in settings.timezone.
            compose.onNodeWithText("2027-01-05  7:00 PM  •  FUT").assertExists()
            compose.onNodeWithText("Connection: LOCAL • 127.0.0.2").assertExists()
            compose.onNodeWithText("Skip Next Game: No").assertExists()
            // SignStandIn.status reads skip_next_game from the state on every request, so this
            // change shows up in the next status the app fetches, with no request needed to make
            // it.
            StandIns.sign!!.state.put("skip_next_game", true)
            // Stepping back to STARTED and then to RESUMED pauses and resumes the activity; the
            // test expects the new value to appear only after this resume-triggered reload.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("Skip Next Game: Yes")
            // The upcoming-games preview starts collapsed, so the later game must be absent until
            // its header is clicked.
            assert(compose.onAllNodesWithText("MIN @ DAL", substring = true).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Upcoming Games ▼").performClick()
            waitFor("MIN @ DAL")
        }
    }

    @Test
    fun homeShowsScoreAndPeriodOfLiveGame() {
        val state = StandIns.defaultState()
        val games = state.getJSONArray("schedule")
        // game_id 2026020588 is picked out of the default schedule and edited in place, so the
        // change rides along in the state passed to launch.
        val game = (0 until games.length()).map { games.getJSONObject(it) }.first { it.getLong("game_id") == 2026020588L }
        // SignStandIn.status prefers any LIVE or CRIT game over PRE or FUT ones, so this game
        // becomes next_game even if an earlier game is still to come.
        game.put("state", "LIVE").put("home_score", 2).put("away_score", 1).put("period", 2)
            .put("seconds_remaining", 754).put("intermission", true)
        launch(state).use {
            waitFor("LIVE GAME")
            // The away side and its score come first: CHI has away_score 1 and MIN has home_score
            // 2.
            compose.onNodeWithText("CHI 1 - 2 MIN").assertExists()
            // Period 2 maps to "2nd" through the 1st/2nd/3rd list. 754 seconds formats as 754/60 =
            // 12 and 754%60 = 34, giving "12:34". Because intermission is true, a third part
            // follows.
            compose.onNodeWithText("2nd  •  12:34  •  Intermission").assertExists()
        }
    }

    @Test
    fun fullScheduleListsGamesInSectionsAndBackReturns() {
        launch().use {
            // The button and the preview header both load with the schedule, so waiting for both
            // keeps the click from landing on a screen that is still loading.
            waitFor("Full Schedule")
            waitFor("Upcoming Games")
            compose.onNodeWithText("Full Schedule").performClick()
            waitFor("2026–27 FULL SCHEDULE")
            compose.onNodeWithText("NEXT GAME").assertExists()
            compose.onNodeWithText("PLAYOFFS").assertExists()
            compose.onNodeWithText("MIN  @  DAL").assertExists()
            // The lazy list opens at the next game, and the preseason and regular-season headers
            // lie above it. Those items are not composed until the list is scrolled to index 0, so
            // assertExists would fail without this scroll.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNodeWithText("PRESEASON").assertExists()
            compose.onNodeWithText("REGULAR SEASON").assertExists()
            compose.onNodeWithText("‹ Back").performClick()
            // "Open Controls" is only on the home screen, so finding it shows that Back went home.
            waitFor("Open Controls")
        }
    }

    @Test
    fun logsShowLinesSearchNarrowsAndLoadOlderAddsOlderPage() {
        val state = StandIns.defaultState()
        // The 150 lines read "entry 001" to "entry 150". SignStandIn.logs returns the newest limit
        // lines, which by default is 100: with offset 0, end = 150 and start = 50, so only entries
        // 051 to 150 arrive.
        state.put("logs", JSONArray((1..150).map {
            JSONObject().put("timestamp", "2026-12-15 18:00:00,000").put("source", "LEDs").put("message", "entry %03d".format(it))
        }))
        launch(state).use {
            compose.onNodeWithText("Logs").performClick()
            waitFor("entry 150")
            assert(compose.onAllNodesWithText("entry 050", substring = true).fetchSemanticsNodes().isEmpty())
            // The search is a case-insensitive substring match over the raw line. "entry 14"
            // therefore keeps entries 140 to 149 and drops entry 150; "entry 014" does not match.
            compose.onNodeWithText("Search logs").performTextInput("entry 14")
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("entry 150", substring = true).fetchSemanticsNodes().isEmpty()
            }
            compose.onNodeWithText("entry 140", substring = true).assertExists()
            // Clearing the search must bring back the unfiltered newest page, with entry 150
            // again.
            compose.onNodeWithText("Search logs").performTextClearance()
            waitFor("entry 150")
            // The Load Older button sits above the oldest line shown, so the list is scrolled to
            // its top first.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNodeWithText("Load Older Logs  ↑").performClick()
            // With 150 lines, a page at offset 100 and limit 100 gives end = 150 − 100 = 50 and
            // start = max(50 − 100, 0) = 0. That page holds entries 001 to 050, and has_more is
            // false.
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

    /**
     * index chooses among nodes that share a text, such as the several "Change" buttons.
     * performScrollTo first scrolls the enclosing container so the node is on screen before the
     * click.
     */
    private fun click(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun manualControlStartsWithItsModeAndStops() {
        launch().use {
            compose.onNodeWithText("Controls").performClick()
            waitFor("Manual Control: Off")
            // The chosen mode lasts 3600 seconds, which the screen shows as "60:00".
            click("1 Hour")
            click("Start")
            waitFor("Manual Control: Active")
            compose.onNodeWithText("Mode: 1 Hour").assertExists()
            compose.onNodeWithText("Time Left: 60:00").assertExists()
            click("Stop")
            waitFor("Manual Control: Off")
            // This checks that Stop reached the sign, not just the screen: the stop route replaces
            // manual_control with an inactive object.
            assertEquals(false, StandIns.sign!!.state.getJSONObject("manual_control").getBoolean("active"))
        }
    }

    @Test
    fun manualEffectRunsWithPickedColoursAndSpeedAndShowsRefusal() {
        launch().use {
            compose.onNodeWithText("Controls").performClick()
            waitFor("Manual Control: Off")
            // Start is clicked with whatever mode is selected. The Manual Effect controls are
            // awaited because the sign refuses effects with 409 while manual control is off.
            click("Start")
            waitFor("Manual Effect")
            compose.onNodeWithText("Effect Name").performTextInput("rainbow")
            // The colour swatches have no text and are found by their content descriptions.
            compose.onNodeWithContentDescription("Color 1 #FF0000").performScrollTo().performClick()
            compose.onNodeWithContentDescription("Color 2 #0000FF").performScrollTo().performClick()
            compose.onNodeWithText("Color 2: #0000FF").assertExists()
            // The slider is found as the only node with a SetProgress action; calling the action's
            // lambda with 75f sets the speed to 75.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(75f) }
            click("Run Effect")
            // SignStandIn.runEffect echoes color_mode, which defaults to custom_colors, both
            // colours, and the speed clamped to 0..100.
            waitFor("custom_colors • #FF0000 / #0000FF • Speed 75")
            // In custom mode the output colour is color_1. The brightness is the state's
            // brightness value, not a field of the request.
            compose.onNodeWithText("Output: effect rainbow • #FF0000 • Brightness 80").assertExists()
            compose.onNodeWithText("rainbow").performTextReplacement("sparkles")
            click("Run Effect")
            // sparkles is not in known_effects, so the sign answers 400 and the screen shows its
            // error text.
            waitFor("⚠ Unknown effect: sparkles")
        }
    }

    @Test
    fun settingsShowEveryField() {
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            waitFor("Mode: preset")
            listOf(
                "US/Central", ": 10.0", ": #00FF00 / #FFFFFF", ": #154734 / #A6192E", "Effective: #154734 / #A6192E",
                "Countdown: countdown", "Post Countdown: strobe", ": 30", "1. rainbow — 5 minutes", "3. twinkle — 5 minutes",
                "2. strobe — 10 seconds", "1. pulse — 120 seconds", "1. chase — 120 seconds", "2. team_wave — 60 seconds",
            ).forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun backgroundAndVictoryEffectsSaveAndReloadCancelKeepsThemAndRefusalIsShown() {
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            waitFor("1. rainbow — 5 minutes")
            // The first "Change" opens the background effects and the second opens the victory
            // effects, following their order on the screen.
            click("Change", 0)
            compose.onNodeWithText("rainbow").performTextReplacement("chase")
            compose.onNodeWithText("Save").performClick()
            // The duration was left at 5, and SignStandIn.setEffects tags background effects with
            // the unit minutes.
            waitFor("1. chase — 5 minutes")
            click("Change", 1)
            compose.onNodeWithText("fireworks").performTextReplacement("strobe")
            // Victory effects carry the unit seconds, so the new duration of 45 shows as "45
            // seconds".
            compose.onNodeWithText("30").performTextReplacement("45")
            compose.onNodeWithText("Save").performClick()
            waitFor("1. strobe — 45 seconds")
            // This reads the sign's settings to prove that the save was stored and not only
            // redrawn.
            assertEquals("strobe", StandIns.sign!!.state.getJSONObject("settings").getJSONArray("victory_effects")
                .getJSONObject(0).getString("effect"))
            click("Change", 0)
            compose.onNodeWithText("chase").performTextReplacement("off")
            // Cancel must discard the edit: the list still shows chase, and no request changed the
            // sign.
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("1. chase — 5 minutes").assertExists()
            click("Change", 0)
            compose.onNodeWithText("chase").performTextReplacement("sparkles")
            compose.onNodeWithText("Save").performClick()
            // setEffects rejects the list before writing anything, so the sign keeps chase. The
            // screen must show the refusal and still list the saved effect.
            waitFor("Unknown effect: sparkles")
            compose.onNodeWithText("1. chase — 5 minutes").assertExists()
        }
    }

    @Test
    fun wifiScanConnectsWithRightPasswordRefusesWrongOneAndListClearsOnLeaving() {
        launch().use {
            compose.onNodeWithText("Network").performClick()
            waitFor("Connected: HomeNet (82%)")
            click("Scan Wi-Fi")
            waitFor("HomeNet-Garage • 54% • WPA2")
            click("HomeNet-Garage • 54% • WPA2")
            compose.onNodeWithText("Wi-Fi Password").performTextInput("wrong")
            compose.onNodeWithText("Connect").performClick()
            // SignStandIn.connect compares the password field and answers 400 with this message
            // when it differs.
            waitFor("Wrong password for HomeNet-Garage.")
            // The network is picked again so that the correct password can be entered.
            click("HomeNet-Garage • 54% • WPA2")
            compose.onNodeWithText("Wi-Fi Password").performTextInput("garage2024")
            compose.onNodeWithText("Connect").performClick()
            // previous_connection is the SSID the sign was joined to before this join.
            waitFor("Connected to HomeNet-Garage (previously HomeNet)")
            assertEquals("HomeNet-Garage", StandIns.sign!!.state.getJSONObject("wifi").getString("connected"))
            compose.onNodeWithText("Home").performClick()
            compose.onNodeWithText("Network").performClick()
            // Leaving the tab and coming back reloads the status, which now shows the new
            // network's own signal.
            waitFor("Connected: HomeNet-Garage (54%)")
            // "Neighbours" is expected only in the scan list, so its absence shows that the list
            // was cleared on leaving the tab.
            assert(compose.onAllNodesWithText("Neighbours", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun setupWizardJoinsTheSignToANetworkAndFindsItAgain() {
        launch().use {
            compose.onNodeWithText("Network").performClick()
            waitFor("Connection: LOCAL • 127.0.0.2")
            click("Set Up / Recover Sign")
            compose.onNodeWithText("Continue to Networks").performClick()
            // No setup sign is running yet, so the first attempt to reach the hotspot fails.
            waitFor("Setup sign not found.")
            // The phone joins the hotspot: the setup sign answers, the sign's home address does not.
            StandIns.start(StandIns.defaultState(), setup = true).stop()
            compose.onNodeWithText("Continue to Networks").performClick()
            waitFor("Step 2 of 4 — Choose a Network", 20_000)
            // The setup sign's connect sends no reply, since it returns Reply(0, null), just as a
            // hotspot would drop. The home sign is therefore restarted with discovery so the app
            // can find it again once it has joined.
            StandIns.sign!!.start(discovery = true)
            compose.onNodeWithText("HomeNet-Garage • 54% • WPA2").performClick()
            // Picking a network must move the wizard straight to the password step.
            compose.onNodeWithText("Step 3 of 4 — Enter Wi-Fi Password").assertExists()
            compose.onNodeWithText("Wi-Fi Password").performTextInput("garage2024")
            compose.onNodeWithText("Connect").performClick()
            // The address in the message is the home sign's address, found by discovery after the
            // silent join.
            waitFor("The sign joined HomeNet-Garage and was found at 127.0.0.2.", 20_000)
            // The join was stored on the setup sign even though no answer reached the app.
            assertEquals("HomeNet-Garage", StandIns.setupSign!!.state.getJSONObject("wifi").getString("connected"))
            compose.onNodeWithText("Done").performClick()
            waitFor("Connection: LOCAL • 127.0.0.2")
        }
    }

    @Test
    fun pairingLetsRemoteModeReachTheSignThroughTheGateway() {
        launch().use {
            compose.onNodeWithText("Network").performClick()
            waitFor("Paired: No")
            // The sign hands out a one-time pairing token. GatewayStandIn exchanges it for an app
            // token only if the device_id matches and the token is still unused.
            click("Pair Remote Access")
            waitFor("Paired: Yes")
            click("Remote On")
            waitFor("Connection: REMOTE • remote.ledsign-cloud.example")
            compose.onNodeWithText("Remote Mode: On").assertExists()
            // The followed team is changed on the sign itself, so the new name can only reach the
            // screen through the gateway.
            StandIns.sign!!.state.put("team_id", 16)
            compose.onNodeWithText("Home").performClick()
            // The exact match is needed because "Chicago Blackhawks" also appears inside the
            // next-game line, and only the team header holds exactly this text.
            waitFor("Chicago Blackhawks", substring = false)
            compose.onNodeWithText("Connection: REMOTE • remote.ledsign-cloud.example").assertExists()
            // A request with no Bearer app token is refused by the gateway with 401 before it
            // reaches the sign.
            val unauthorised = URL("${StandIns.gateway!!.baseUrl}/api/status").openConnection() as HttpURLConnection
            assertEquals(401, unauthorised.responseCode)
        }
    }
}
