/*
 * Draws the Home tab from SignViewModel state and supplies the layout pieces other tabs reuse.
 * Team colours come from the loaded status hex strings, with theme colours passed to colorFromHex
 * as defaults, and button text colour is picked by luminance. TeamScreen repeats that colour
 * derivation and also rewrites part of the Material colour scheme for the tab it wraps. Status is
 * refreshed on every resume through a lifecycle observer. Depending on what the last refresh left,
 * the screen shows old values, a loading line or an error card. A local expanded flag both cuts
 * the filtered schedule preview to one or five games and restarts a scroll effect.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvabex.controller.colorFromHex
import com.zalvabex.controller.viewmodel.SignViewModel

/**
 * Games shown in the schedule preview while collapsed.
 */
private const val PREVIEW_GAMES_COLLAPSED = 1
/**
 * Games shown in the schedule preview while expanded.
 */
private const val PREVIEW_GAMES_EXPANDED = 5

@Composable
fun HomeScreen(viewModel: SignViewModel, onOpenSchedule: () -> Unit, onOpenControls: () -> Unit) {
    val status = viewModel.status
    // The first argument is null while no status is loaded; the second is the theme colour handed
    // in as the default.
    val teamPrimaryColor = colorFromHex(status?.teamPrimaryColor, MaterialTheme.colorScheme.primary)
    val teamAccentColor = colorFromHex(status?.teamAccentColor, MaterialTheme.colorScheme.secondary)
    val teamBackgroundColor = colorFromHex(status?.teamBackgroundColor, MaterialTheme.colorScheme.background)
    val teamTextColor = colorFromHex(status?.teamTextColor, MaterialTheme.colorScheme.onBackground)
    // Button text is black on light primaries and white on dark ones: pure yellow has a luminance
    // near 0.93 and gets black, pure blue near 0.07 and gets white.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = teamPrimaryColor,
        contentColor = if (teamPrimaryColor.luminance() > 0.5f) Color.Black else Color.White,
    )
    val scrollState = rememberScrollState()
    // Kept across recompositions only; tapping the schedule header flips it.
    val scheduleExpanded = remember { mutableStateOf(false) }

    // Every resume, the first one included, checks the connection and reloads the status.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner restarts the effect and the observer is
    // registered on that owner.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME triggers a refresh; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshStatus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last expression must be the effect's dispose result, which Compose runs when
        // the owner changes or the screen leaves composition.
        HomeScreenLifecycleDisposable(lifecycleOwner, observer)
    }
    // Restarts on each change of the expanded flag, and also runs once with false on first
    // composition.
    LaunchedEffect(scheduleExpanded.value) {
        homeScreenScrollEffect(scrollState, scheduleExpanded)
    }

    // The whole screen scrolls as one column, with the team background drawn behind the padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(teamBackgroundColor)
            .verticalScroll(scrollState)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Until a status loads, the title shows a fixed name.
        Text(
            status?.teamName ?: "NHL LED Sign",
            modifier = Modifier.fillMaxWidth(),
            color = teamTextColor,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        // The loading line appears only while nothing has loaded yet; later refreshes keep showing
        // the previous status instead.
        if (status != null) {
            // Null parts are dropped, so an abbreviation and a division with no conference give
            // two items and one separator.
            Text(
                listOfNotNull(status.teamAbbreviation, status.conference, status.division).joinToString(" • "),
                modifier = Modifier.fillMaxWidth(),
                color = teamAccentColor,
                textAlign = TextAlign.Center,
            )
        } else if (viewModel.statusLoading) {
            Text("Connecting to the sign...", color = teamTextColor)
        }

        // refreshStatus leaves the old status in place on failure, so this card can sit above
        // older game data. Retry runs the same refresh.
        viewModel.statusError?.let { error ->
            HomeCard(teamTextColor) {
                Text("⚠ $error", color = teamTextColor)
                Button(onClick = { viewModel.refreshStatus() }, colors = buttonColors) { Text("Retry") }
            }
        }

        if (status != null) {
            // Case is ignored, so "live" or "Crit" counts as live; any other state labels the card
            // as the next game.
            val live = status.gameState.uppercase() in listOf("LIVE", "CRIT")
            HomeCard(teamTextColor) {
                Text(if (live) "LIVE GAME" else "NEXT GAME", color = teamPrimaryColor, fontWeight = FontWeight.ExtraBold)
                // Full team names are preferred, and the team code is shown when a name is null.
                Text(
                    "${status.awayName ?: status.awayTeam}  @  ${status.homeName ?: status.homeTeam}",
                    color = teamTextColor,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text("${status.gameDate}  ${status.gameTime}  •  ${status.gameState}", color = teamAccentColor)
                if (live) {
                    // A missing score shows as 0.
                    Text(
                        "${status.awayTeam} ${status.awayScore ?: 0} - ${status.homeScore ?: 0} ${status.homeTeam}",
                        color = teamTextColor,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // Missing parts are dropped, so a period label with no time left during an
                    // intermission gives "label  •  Intermission".
                    Text(
                        listOfNotNull(
                            status.periodLabel,
                            status.timeRemaining,
                            "Intermission".takeIf { status.intermission },
                        ).joinToString("  •  "),
                        color = teamAccentColor,
                    )
                }
            }
            // Sign flags from the status, shown as plain words.
            HomeCard(teamTextColor) {
                Text("Monitor: ${if (status.monitorRunning) "Running" else "Stopped"}", color = teamTextColor)
                Text("LEDs: ${if (status.ledsActive) "Active" else "Inactive"}", color = teamTextColor)
                Text("Lights Off: ${if (status.lightsOff) "Yes" else "No"}", color = teamTextColor)
                Text("Skip Next Game: ${if (status.skipNextGame) "Yes" else "No"}", color = teamTextColor)
            }
        }

        // Null until refreshStatus has checked the connection's health.
        viewModel.connection?.let { connection ->
            Text("Connection: ${connection.type} • ${connection.displayAddress}", color = teamAccentColor)
        }

        if (viewModel.schedule.isNotEmpty()) {
            // Finished games are left out of the preview; expanding shows more of the coming games.
            val upcoming = viewModel.schedule.filter { it.state.uppercase() !in listOf("OFF", "FINAL") }
            // take returns the whole list when it is shorter, so two upcoming games still show as
            // two when expanded. If every game is finished, only the header and any warning
            // remain.
            val shown = upcoming.take(if (scheduleExpanded.value) PREVIEW_GAMES_EXPANDED else PREVIEW_GAMES_COLLAPSED)
            HomeCard(teamTextColor) {
                // The header is the toggle, and its arrow shows the current state.
                Text(
                    if (scheduleExpanded.value) "Upcoming Games ▲" else "Upcoming Games ▼",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { scheduleExpanded.value = !scheduleExpanded.value },
                    color = teamPrimaryColor,
                    fontWeight = FontWeight.ExtraBold,
                )
                shown.forEach { game ->
                    Text(
                        "${game.gameDate}  ${game.gameTime}   ${game.awayTeam} @ ${game.homeTeam}",
                        color = teamTextColor,
                    )
                }
                // The warning comes from the same schedule load as the games.
                viewModel.scheduleWarning?.let { Text("⚠ $it", color = teamAccentColor) }
            }
        }

        // Navigation is left to the callbacks; weight gives both buttons equal shares of the row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenSchedule, modifier = Modifier.weight(1f), colors = buttonColors) {
                Text("Full Schedule")
            }
            Button(onClick = onOpenControls, modifier = Modifier.weight(1f), colors = buttonColors) {
                Text("Open Controls")
            }
        }
    }
}

@Composable
internal fun HomeCard(teamTextColor: Color, content: @Composable () -> Unit) {
    // The card tint is the text colour at 5% alpha, so it follows the team text colour on any team
    // background.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = teamTextColor.copy(alpha = 0.05f), contentColor = teamTextColor),
    ) {
        // content runs inside a padded Column with 4dp spacing, so callers only emit their items.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}

/**
 * A tab's scrolling column on the team background, under its title; [content] gets the team's text
 * colour and button colours in the team's primary. Fields, text buttons and sliders take the team's
 * text colour, so they read on the team background.
 */
@Composable
internal fun TeamScreen(
    viewModel: SignViewModel,
    title: String,
    content: @Composable ColumnScope.(text: Color, buttons: ButtonColors) -> Unit,
) {
    // Same colour derivation as HomeScreen, without the accent colour.
    val status = viewModel.status
    val teamPrimaryColor = colorFromHex(status?.teamPrimaryColor, MaterialTheme.colorScheme.primary)
    val teamBackgroundColor = colorFromHex(status?.teamBackgroundColor, MaterialTheme.colorScheme.background)
    val teamTextColor = colorFromHex(status?.teamTextColor, MaterialTheme.colorScheme.onBackground)
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = teamPrimaryColor,
        contentColor = if (teamPrimaryColor.luminance() > 0.5f) Color.Black else Color.White,
    )
    // A copy of the surrounding scheme with only primary, onSurface and onSurfaceVariant replaced;
    // onSurfaceVariant uses the text colour at 70% alpha.
    val colorScheme = MaterialTheme.colorScheme.copy(
        primary = teamTextColor,
        onSurface = teamTextColor,
        onSurfaceVariant = teamTextColor.copy(alpha = 0.7f),
    )
    // The override reaches only what is drawn inside this tab.
    MaterialTheme(colorScheme = colorScheme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(teamBackgroundColor)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Heading in the same style as HomeScreen's team name.
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                color = teamTextColor,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // Called inside the Column, so content gets ColumnScope as its receiver along with the
            // two colours.
            content(teamTextColor, buttonColors)
        }
    }
}
