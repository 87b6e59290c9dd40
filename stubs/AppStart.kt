// The host's part of starting the app, with Robolectric playing the phone: it starts the sign
// stand-in from the state file that the run names (-Dsign.state, else stubs/sign-state.json),
// points the app's saved address at it, launches MainActivity as the launcher does, waits until
// the sign's status has loaded and prints the text that the screen shows.
package com.zalvabex.controller.stubs

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvabex.controller.MainActivity
import com.zalvabex.controller.viewmodel.SignViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        StandIns.start()
        StandIns.pointAppAt(context)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(30_000) {
                    var loaded = false
                    scenario.onActivity { loaded = ViewModelProvider(it)[SignViewModel::class.java].status != null }
                    loaded
                }
                compose.waitForIdle()
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                    .forEach { println(it.text) }
            }
        } finally {
            StandIns.stop()
        }
    }
}
