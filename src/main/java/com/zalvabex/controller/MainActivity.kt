/*
 * Starts the app's single Compose screen, first asking for local network access on newer Android
 * when that access is missing. NHLSignApp reads team colors from the view model's status and falls
 * back to theme colors. It picks bar and text contrast from the background's brightness. It keeps
 * the chosen tab and a schedule flag in remembered state and routes to one screen per tab. Every
 * screen gets the same activity-scoped view model.
 */
package com.zalvabex.controller

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.zalvabex.controller.ui.screens.ControlsScreen
import com.zalvabex.controller.ui.screens.HomeScreen
import com.zalvabex.controller.ui.screens.LogsScreen
import com.zalvabex.controller.ui.screens.NetworkScreen
import com.zalvabex.controller.ui.screens.ScheduleScreen
import com.zalvabex.controller.ui.screens.SettingsScreen
import com.zalvabex.controller.viewmodel.SignViewModel

class MainActivity : ComponentActivity() {
    /**
     * Makes startApp run its view model lookup and setContent only once per activity instance.
     */
    private var appStarted = false

    // The app starts whether or not the permission is granted.
    private val localNetworkPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startApp()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The request is shown only on API 37 and above when the permission is not yet granted. In
        // that case startApp runs from the launcher callback, not here.
        if (Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED
        ) {
            localNetworkPermissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
        } else {
            startApp()
        }
    }

    private fun startApp() {
        if (appStarted) {
            return
        }
        appStarted = true
        // ViewModelProvider(this) scopes the view model to this activity, so it survives
        // configuration changes.
        val viewModel = ViewModelProvider(this)[SignViewModel::class.java]
        setContent {
            MaterialTheme {
                // The window is passed so the composable can style the system bars.
                NHLSignApp(viewModel, window)
            }
        }
    }
}

/**
 * Null or blank input returns fallback. A string that parseColor rejects, such as "#zz", throws,
 * and the catch also returns fallback.
 */
internal fun colorFromHex(hex: String?, fallback: Color): Color {
    return try {
        if (hex.isNullOrBlank()) fallback else Color(android.graphics.Color.parseColor(hex))
    } catch (_: Exception) {
        fallback
    }
}

@Composable
fun NHLSignApp(viewModel: SignViewModel, window: android.view.Window) {
    // remember keeps these across recompositions only, not across activity recreation, so a
    // rotation resets to HOME with no schedule.
    val selectedTab = remember { mutableStateOf(AppTab.HOME) }
    val showSchedule = remember { mutableStateOf(false) }
    // When status is null, all three colors below use the theme's surface, onSurface and primary.
    val status = viewModel.status
    val rawBg = colorFromHex(status?.teamBackgroundColor, MaterialTheme.colorScheme.surface)
    val teamText = colorFromHex(status?.teamTextColor, MaterialTheme.colorScheme.onSurface)
    val teamPrimary = colorFromHex(status?.teamPrimaryColor, MaterialTheme.colorScheme.primary)
    // Backgrounds above 0.5 luminance count as light. White (1.0) is light and black (0.0) is
    // dark.
    val surfaceIsLight = rawBg.luminance() > 0.5f
    // On a light background the selected tab is filled with opaque primary. On a dark one it gets
    // only an 18% alpha tint.
    val chromeColor = if (surfaceIsLight) teamPrimary else teamPrimary.copy(alpha = 0.18f)
    // Light background with light primary gives black text. Light background with dark primary
    // gives white. Dark background keeps the team text color over the faint tint.
    val chromeContent = when {
        surfaceIsLight && teamPrimary.luminance() > 0.5f -> Color.Black
        surfaceIsLight -> Color.White
        else -> teamText
    }

    // Runs after every successful composition, so bar icon contrast follows the current
    // background. Light bars mean dark icons.
    SideEffect {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = surfaceIsLight
            isAppearanceLightNavigationBars = surfaceIsLight
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turning off enforced contrast stops the system scrim, so rawBg shows under the
            // navigation buttons.
            window.isNavigationBarContrastEnforced = false
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (!showSchedule.value) {
                // The bar is hidden while the schedule is open, so the schedule's onBack is the
                // only way out.
                NavigationBar(
                    containerColor = rawBg
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each tab gets weight 1f, so all tabs share the row width equally.
                        AppTab.entries.forEach { item ->
                            val selected = selectedTab.value == item
                            val tabShape = RoundedCornerShape(16.dp)
                            // The selected tab is raised 5dp, shadowed, filled and bordered.
                            // Unselected tabs get no decoration.
                            val tabModifier = if (selected) {
                                Modifier
                                    .offset(y = (-5).dp)
                                    .shadow(6.dp, tabShape, clip = false)
                                    .background(chromeColor, tabShape)
                                    .border(1.dp, teamPrimary, tabShape)
                            } else {
                                Modifier
                            }
                            // Padding comes after background and clickable, so it sits inside the
                            // shape. The extra 3dp makes the selected pill taller and widens its
                            // touch area.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .then(tabModifier)
                                    .clickable { selectedTab.value = item }
                                    .padding(horizontal = 4.dp, vertical = if (selected) 13.dp else 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = item.label,
                                    color = if (selected) chromeContent else teamText.copy(alpha = 0.65f),
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = rawBg
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // The schedule flag overrides the tab. Closing it leaves selectedTab unchanged, so the
            // user returns to the same tab.
            when {
                showSchedule.value -> ScheduleScreen(viewModel, onBack = { showSchedule.value = false })
                else -> when (selectedTab.value) {
                    // Home can open the schedule or switch straight to the Controls tab.
                    AppTab.HOME -> HomeScreen(
                        viewModel = viewModel,
                        onOpenSchedule = { showSchedule.value = true },
                        onOpenControls = { selectedTab.value = AppTab.CONTROLS }
                    )
                    AppTab.CONTROLS -> ControlsScreen(viewModel)
                    AppTab.SETTINGS -> SettingsScreen(viewModel)
                    AppTab.LOGS -> LogsScreen(viewModel)
                    AppTab.NETWORK -> NetworkScreen(viewModel)
                }
            }
        }
    }
}
