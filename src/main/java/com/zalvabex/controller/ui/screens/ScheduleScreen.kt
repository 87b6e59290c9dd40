/*
 * Shows a team's full season schedule as a scrolling list grouped into preseason, regular season
 * and playoff sections, using team colors from the view model's status. One game is highlighted:
 * the status gameId, or else the first game whose state is live, critical, pregame or future. Its
 * list position is worked out by walking the sections in the same order the LazyColumn emits its
 * items, and the list then jumps near it. Private helpers format the date column and the season
 * title, and parse hex colors with a theme fallback.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvabex.controller.data.ScheduleGame
import com.zalvabex.controller.viewmodel.SignViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/**
 * Content slot for the back TextButton in the header row.
 */
val backButtonText: @Composable RowScope.() -> Unit = {
    Text("‹ Back", fontWeight = FontWeight.Bold)
}

/**
 * Trailing item that leaves space after the footer at the end of the list.
 */
val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.padding(bottom = 12.dp))
}

@Composable
fun ScheduleScreen(
    viewModel: SignViewModel,
    onBack: () -> Unit,
) {
    val status = viewModel.status
    val schedule = viewModel.schedule

    // Each color falls back to the Material theme color when status is null, or when the hex is
    // blank or cannot be parsed.
    val teamPrimaryColor = scheduleColorFromHex(status?.teamPrimaryColor, MaterialTheme.colorScheme.primary)
    val teamAccentColor = scheduleColorFromHex(status?.teamAccentColor, MaterialTheme.colorScheme.secondary)
    val teamBackgroundColor = scheduleColorFromHex(status?.teamBackgroundColor, MaterialTheme.colorScheme.background)
    val teamTextColor = scheduleColorFromHex(status?.teamTextColor, MaterialTheme.colorScheme.onBackground)

    // A gameType other than 1, 2 or 3 falls into no section and is never listed.
    val preseason = schedule.filter { it.gameType == 1 }
    val regular = schedule.filter { it.gameType == 2 }
    val playoffs = schedule.filter { it.gameType == 3 }

    // Empty sections are dropped here, so they get no header. The index loop below and the
    // LazyColumn must both walk this same filtered list, or the scroll target drifts.
    val sections = listOf(
        "PRESEASON" to preseason,
        "REGULAR SEASON" to regular,
        "PLAYOFFS" to playoffs
    ).filter { it.second.isNotEmpty() }

    // The fallback takes the first match in schedule order, and uppercasing lets lower-case states
    // match. A highlighted game outside every section is never found, which leaves the index at 0.
    val highlightedGameId = status?.gameId ?: schedule.find { it.state.uppercase() in listOf("LIVE", "CRIT", "PRE", "FUT") }?.gameId
    val listState = rememberLazyListState()

    // Position of the highlighted game in the list, counting one header row per section
    var highlightedListIndex = 0
    var listIndex = 0
    var found = false
    // Each header takes one index before its games. With 2 preseason games and 3 regular games,
    // the indices are header 0, games 1–2, header 3, games 4–6, so the second regular game gets
    // index 5.
    for ((_, games) in sections) {
        listIndex++
        for (game in games) {
            // The found flag keeps the first match if the same gameId appears again later.
            if (!found && game.gameId == highlightedGameId) {
                highlightedListIndex = listIndex
                found = true
            }
            listIndex++
        }
    }

    // Keyed on the highlighted id and the schedule size, so it runs again only when one of these
    // changes, not on other data updates. scrollToItem jumps with no animation. Subtracting one
    // keeps the item above the highlight visible, for example its section header, and max clamps
    // to 0. For index 5 the list scrolls to 4, and for an unfound game it scrolls to the top.
    LaunchedEffect(highlightedGameId, schedule.size) {
        if (highlightedGameId != null && schedule.isNotEmpty()) {
            listState.scrollToItem(max(highlightedListIndex - 1, 0))
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(teamBackgroundColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = onBack,
                colors = ButtonDefaults.textButtonColors(contentColor = teamPrimaryColor),
                content = backButtonText
            )
            Spacer(Modifier.width(8.dp))
            Column {
                // Falls back to "NHL" when status or its teamName is null.
                Text(
                    text = status?.teamName?.uppercase() ?: "NHL",
                    color = teamPrimaryColor,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = seasonTitle(schedule),
                    color = teamAccentColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            sections.forEach { (name, games) ->
                item {
                    Text(
                        text = name,
                        color = teamPrimaryColor,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp, bottom = 4.dp)
                    )
                }
                // Lazy list keys must be unique across the whole LazyColumn, so every gameId must
                // be distinct across all sections.
                items(games, key = { it.gameId }) { game ->
                    ScheduleGameCard(
                        game = game,
                        isHighlighted = game.gameId == highlightedGameId,
                        teamPrimaryColor = teamPrimaryColor,
                        teamAccentColor = teamAccentColor,
                        teamBackgroundColor = teamBackgroundColor,
                        teamTextColor = teamTextColor
                    )
                }
            }

            item {
                Text(
                    "Source: NHL API full schedule • updates every 2 hours",
                    color = teamAccentColor.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(8.dp)
                )
            }
            item(content = spacerItem)
        }
    }
}

@Composable
private fun ScheduleGameCard(
    game: ScheduleGame,
    isHighlighted: Boolean,
    teamPrimaryColor: Color,
    teamAccentColor: Color,
    teamBackgroundColor: Color,
    teamTextColor: Color
) {
    // A highlighted card gets a 2 dp border in the primary color, and every other card gets a 1 dp
    // translucent accent border.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = teamTextColor.copy(alpha = 0.05f)),
        border = BorderStroke(
            width = if (isHighlighted) 2.dp else 1.dp,
            color = if (isHighlighted) teamPrimaryColor else teamAccentColor.copy(alpha = 0.45f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.width(70.dp)) {
                Text(
                    text = scheduleDate(game.gameDate),
                    color = teamPrimaryColor,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = game.gameTime,
                    color = teamAccentColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "${game.awayTeam}  @  ${game.homeTeam}",
                    color = teamTextColor,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                if (!game.venue.isNullOrBlank()) {
                    Text(
                        text = game.venue,
                        color = teamAccentColor,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Column(modifier = Modifier.width(72.dp), horizontalAlignment = Alignment.End) {
                // The badge appears only on the highlighted card. Any state other than LIVE, CRIT
                // or PRE, including one reached through status.gameId, reads "NEXT GAME".
                if (isHighlighted) {
                    val label = when (game.state.uppercase()) {
                        "LIVE", "CRIT" -> "LIVE NOW"
                        "PRE" -> "PREGAME"
                        else -> "NEXT GAME"
                    }
                    val labelColor = when (game.state.uppercase()) {
                        "LIVE", "CRIT" -> Color(0xFFFF1744)
                        "PRE" -> Color(0xFFFFD600)
                        else -> teamPrimaryColor
                    }
                    Text(
                        text = label,
                        color = labelColor,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Finished games show a missing score as "-", and live games show it as 0. Any
                // other state prints game.state as given, without uppercasing.
                when (game.state.uppercase()) {
                    "OFF", "FINAL" -> {
                        Text(
                            text = "${game.awayScore ?: "-"} - ${game.homeScore ?: "-"}",
                            color = teamTextColor,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "FINAL",
                            color = teamAccentColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    "CRIT", "LIVE" -> {
                        Text(
                            text = "${game.awayScore ?: 0} - ${game.homeScore ?: 0}",
                            color = teamTextColor,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "LIVE",
                            color = Color(0xFFFF1744),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    else -> {
                        Text(
                            text = game.state,
                            color = teamAccentColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * LocalDate.parse accepts only ISO yyyy-MM-dd. A date in month 10 on day 8 prints as "OCT 8", and
 * any parse failure returns the raw string unchanged.
 */
private fun scheduleDate(rawDate: String): String {
    return try {
        val parsed = LocalDate.parse(rawDate)
        parsed.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)).uppercase(Locale.ROOT)
    } catch (_: Exception) {
        rawDate
    }
}

/**
 * The season comes from the first game only and must be 8 characters long. For example, 12345678
 * gives "1234–78 FULL SCHEDULE", and an empty list or any other length gives "FULL SCHEDULE".
 */
private fun seasonTitle(games: List<ScheduleGame>): String {
    val season = games.firstOrNull()?.season?.toString() ?: return "FULL SCHEDULE"
    if (season.length != 8) return "FULL SCHEDULE"
    return "${season.substring(0, 4)}–${season.substring(6, 8)} FULL SCHEDULE"
}

/**
 * parseColor accepts #RRGGBB, #AARRGGBB and a set of color names, and it throws on anything else.
 * That exception is caught here and the fallback is returned.
 */
private fun scheduleColorFromHex(hex: String?, fallback: Color): Color {
    return try {
        if (hex.isNullOrBlank()) fallback else Color(android.graphics.Color.parseColor(hex))
    } catch (_: Exception) {
        fallback
    }
}
