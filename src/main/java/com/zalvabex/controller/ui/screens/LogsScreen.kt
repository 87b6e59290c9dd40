/*
 * Shows a log viewer that reads entries, loading flags, errors and team colors from SignViewModel
 * and asks it to refresh or page in older logs. LogsScreen keeps its filter, search, pause and
 * source-display state in remembered Compose state. A LaunchedEffect keyed on pause and search
 * drives fetching, while source and warning filtering is redone locally on every recomposition.
 * The filtered list feeds a LazyColumn of LogEntryRow items that auto-scrolls to the newest entry
 * unless paused. Private helpers style the buttons, shorten timestamps and parse hex colors with a
 * theme fallback.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvabex.controller.data.LogEntry
import com.zalvabex.controller.viewmodel.SignViewModel
import kotlinx.coroutines.delay

@Composable
fun LogsScreen(viewModel: SignViewModel) {
    val status = viewModel.status
    // Status may be null and any of its colors may be missing or malformed; each then falls back
    // to the matching Material theme color, so the screen renders before status arrives.
    val teamPrimaryColor = logsColorFromHex(status?.teamPrimaryColor, MaterialTheme.colorScheme.primary)
    val teamBackgroundColor = logsColorFromHex(status?.teamBackgroundColor, MaterialTheme.colorScheme.background)
    val teamTextColor = logsColorFromHex(status?.teamTextColor, MaterialTheme.colorScheme.onBackground)
    // Picks readable label text for filled buttons from the primary color's luminance: a primary
    // of luminance 0.7 gets black text, one of 0.2 gets white.
    val buttonTextColor = if (teamPrimaryColor.luminance() > 0.5f) Color.Black else Color.White
    // Remembered so the set keeps one identity across recompositions; the "All" button resets
    // selectedSources to this same set, which is what makes allOn true again.
    val allSources = remember {
        setOf("NHLMonitor", "LEDs", "LedEffectManager")
    }
    // Starting with every source selected means allOn is true on first display.
    var selectedSources by remember { mutableStateOf(allSources) }
    // Only decides whether rows show a "[source]" prefix; it never filters entries.
    var sourcesOn by remember { mutableStateOf(false) }
    var warningsOnly by remember { mutableStateOf(false) }
    var paused by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Recomputed each recomposition, so selecting the three sources one by one also turns "All"
    // back on.
    val allOn = selectedSources.containsAll(allSources)
    val listState = rememberLazyListState()

    // A search is debounced and fetched once; otherwise the unfiltered log is polled every second.
    LaunchedEffect(paused, search) {
        // Changing paused or search cancels the previous run of this effect, including its endless
        // polling loop, so returning here leaves nothing polling.
        if (paused) return@LaunchedEffect
        if (search.isNotBlank()) {
            // Each keystroke changes search and restarts the effect, cancelling this pending
            // delay, so only text left unchanged for 400 ms reaches the view model.
            delay(400)
            viewModel.refreshLogs(search = search, force = true)
        } else {
            // Forces the first fetch only when nothing is loaded yet; the loop after it runs until
            // the effect is cancelled by a pause or a new search.
            viewModel.refreshLogs(search = "", force = viewModel.logs.isEmpty())
            while (true) {
                delay(1_000)
                viewModel.refreshLogs(search = "", force = false)
            }
        }
    }

    // With warnings-only set, only warnings survive, whatever their source. Otherwise a warning
    // always passes, even from an unselected source, and a source outside allSources passes only
    // while "All" is on. Example: with {LEDs} selected, a NHLMonitor entry with warning false is
    // dropped and one with warning true is kept.
    val filteredLogs = viewModel.logs.filter { entry ->
        if (warningsOnly) {
            entry.warning
        } else {
            allOn || selectedSources.contains(entry.source) || entry.warning
        }
    }

    // Leaving "All" selects just the tapped source; the last selected source cannot be removed.
    fun toggleSource(source: String) {
        // Trace from "All": tapping Game gives {NHLMonitor}, then LEDs gives {NHLMonitor, LEDs},
        // then Game gives {LEDs}, and tapping LEDs again leaves {LEDs}.
        selectedSources = when {
            allOn -> setOf(source)
            selectedSources.contains(source) -> {
                if (selectedSources.size > 1) selectedSources - source else selectedSources
            }
            else -> selectedSources + source
        }
    }

    // Re-runs when new entries arrive, when resuming and when the filter changes. Because "Load
    // Older Logs" sets paused first, prepended older entries do not yank the list back to the
    // bottom.
    LaunchedEffect(filteredLogs.size, paused, warningsOnly, selectedSources) {
        if (!paused && filteredLogs.isNotEmpty()) {
            listState.animateScrollToItem(filteredLogs.lastIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(teamBackgroundColor)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            "Logs",
            modifier = Modifier.fillMaxWidth(),
            color = teamTextColor,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))

        // The single-source buttons read as selected only while "All" is off, so under "All" just
        // the "All" button is highlighted.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LogToggleButton(
                text = "All",
                selected = allOn,
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { selectedSources = allSources },
            )
            LogToggleButton(
                text = "Game",
                selected = !allOn && selectedSources.contains("NHLMonitor"),
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { toggleSource("NHLMonitor") },
            )
            LogToggleButton(
                text = "LEDs",
                selected = !allOn && selectedSources.contains("LEDs"),
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { toggleSource("LEDs") },
            )
            LogToggleButton(
                text = "Effects",
                selected = !allOn && selectedSources.contains("LedEffectManager"),
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { toggleSource("LedEffectManager") },
            )
        }

        Spacer(Modifier.height(8.dp))
        // Editing here changes search, which restarts the fetch effect above.
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search logs") },
            singleLine = true,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LogToggleButton(
                text = "⚠ Warnings Only",
                selected = warningsOnly,
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { warningsOnly = !warningsOnly },
            )
            LogToggleButton(
                text = if (sourcesOn) "Sources On" else "Sources Off",
                selected = sourcesOn,
                teamPrimaryColor = teamPrimaryColor,
                teamTextColor = teamTextColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { sourcesOn = !sourcesOn },
            )
        }

        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Forces a fetch with the current search text, and works even while paused.
            LogActionButton(
                text = "↻ Refresh",
                teamPrimaryColor = teamPrimaryColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { viewModel.refreshLogs(search = search, force = true) },
            )
            // Pausing stops both polling and auto-scroll; resuming restarts the fetch effect from
            // its first request.
            LogActionButton(
                text = if (paused) "▶ Resume" else "⏸ Pause",
                teamPrimaryColor = teamPrimaryColor,
                buttonTextColor = buttonTextColor,
                modifier = Modifier.weight(1f),
                onClick = { paused = !paused },
            )
        }

        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the log panel all the height left in the Column after the controls.
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(10.dp),
            color = Color.Black.copy(alpha = 0.90f),
            border = BorderStroke(1.dp, teamPrimaryColor.copy(alpha = 0.65f)),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order matters: the spinner and the full-panel error appear only while no
                // logs are held. Once entries exist, a reload keeps the list visible and an error
                // shows as the banner below.
                when {
                    viewModel.logsLoading && viewModel.logs.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = teamPrimaryColor,
                        )
                    }
                    viewModel.logsError != null && viewModel.logs.isEmpty() -> {
                        Text(
                            viewModel.logsError ?: "Unable to load logs",
                            modifier = Modifier.align(Alignment.Center).padding(20.dp),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Reached when logs exist but the local filter removed them all, so the
                    // wording follows the warnings-only toggle.
                    filteredLogs.isEmpty() -> {
                        Text(
                            if (warningsOnly) "No warnings found." else "No matching logs.",
                            modifier = Modifier.align(Alignment.Center).padding(20.dp),
                            color = Color.White.copy(alpha = 0.75f),
                            textAlign = TextAlign.Center,
                        )
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            state = listState,
                        ) {
                            // This header sits above the entries and exists only while the view
                            // model reports more older logs.
                            if (viewModel.logsHasMore) {
                                item {
                                    TextButton(
                                        onClick = {
                                            paused = true
                                            viewModel.loadOlderLogs()
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 12.dp, vertical = 4.dp),
                                        enabled = !viewModel.logsLoading,
                                    ) {
                                        Text(
                                            if (viewModel.logsLoading) "Loading Older Logs..." else "Load Older Logs  ↑",
                                            color = teamPrimaryColor,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                            }
                            itemsIndexed(filteredLogs) { _, entry ->
                                LogEntryRow(entry, sourcesOn, teamPrimaryColor)
                            }
                        }
                    }
                }

                // Drawn after the panel content in the same Box, so it overlays the top of the
                // list rather than replacing it.
                if (viewModel.logsError != null && viewModel.logs.isNotEmpty()) {
                    Text(
                        "⚠ ${viewModel.logsError}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .background(Color.Black.copy(alpha = 0.85f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color(0xFFFFC107),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Filled with the primary color and buttonTextColor when selected; transparent with a faint border
 * at 35% text-color alpha otherwise. Small padding, 11 sp text and a single line let four fit
 * across one row.
 */
@Composable
private fun LogToggleButton(
    text: String,
    selected: Boolean,
    teamPrimaryColor: Color,
    teamTextColor: Color,
    buttonTextColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(9.dp),
        contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
        border = BorderStroke(1.dp, if (selected) teamPrimaryColor else teamTextColor.copy(alpha = 0.35f)),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) teamPrimaryColor else Color.Transparent,
            contentColor = if (selected) buttonTextColor else teamTextColor,
        ),
    ) {
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Always filled with the primary color, since these buttons trigger actions rather than show an
 * on/off state.
 */
@Composable
private fun LogActionButton(
    text: String,
    teamPrimaryColor: Color,
    buttonTextColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = teamPrimaryColor,
            contentColor = buttonTextColor,
        ),
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds one monospace line, "timestamp  [source] message". The timestamp part is left out when
 * the compacted value is blank, and the source part when showSource is false or the source is
 * blank. Warnings get an amber fill, border and text.
 */
@Composable
internal fun LogEntryRow(
    entry: LogEntry,
    showSource: Boolean,
    teamPrimaryColor: Color,
) {
    val ts = compactLogTimestamp(entry.timestamp)
    val sourcePrefix = if (showSource && entry.source.isNotBlank()) "[${entry.source}] " else ""
    val lineText = buildString {
        if (ts.isNotBlank()) append(ts).append("  ")
        append(sourcePrefix)
        append(entry.message)
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        shape = RoundedCornerShape(5.dp),
        color = if (entry.warning) Color(0x33FFC107) else Color.Transparent,
        border = if (entry.warning) BorderStroke(1.dp, Color(0xAAFFC107)) else null,
    ) {
        Text(
            lineText,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            color = if (entry.warning) Color(0xFFFFD54F) else Color.White,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

// Drops the fractional part after "," and, for full timestamps, the leading year.
private fun compactLogTimestamp(timestamp: String): String {
    // A value shaped like "YYYY-MM-DD hh:mm:ss,fff" is cut at the comma and then sliced to
    // characters 5 through 18, leaving "MM-DD hh:mm:ss". Anything under 19 characters after the
    // cut is returned as it is.
    var ts = timestamp.substringBefore(",")
    if (ts.length >= 19) ts = ts.substring(5, 19)
    return ts
}

/**
 * Returns fallback for null. Otherwise it trims the text and strips one leading "#".
 */
private fun logsColorFromHex(hex: String?, fallback: Color): Color {
    val clean = hex?.trim()?.removePrefix("#") ?: return fallback
    return try {
        // Parsing failures such as non-hex text throw and land in the catch, which returns
        // fallback.
        val parsedRaw = clean.toLong(16)
        when (clean.length) {
            // Six digits are read as RGB and made fully opaque, so "#336699" becomes 0xFF336699.
            6 -> Color(parsedRaw or 0xFF000000L)
            // Eight digits are taken as ARGB, keeping their own alpha.
            8 -> Color(parsedRaw)
            else -> fallback
        }
    } catch (_: Exception) {
        fallback
    }
}
