/*
 * Draws the Controls tab inside TeamScreen and turns taps into SignViewModel calls for manual
 * control and manual effects. The form's choices live in state remembered here and are read only
 * when a button is pressed. Everything about the sign itself comes from the view model: runtime,
 * manual state, last output and error. loadControls fills these when the screen first enters
 * composition. The Manual Effect card appears only while the loaded manual state is active, so
 * Start must succeed before an effect can be run.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvabex.controller.viewmodel.SignViewModel

/** "#RRGGBB" for a colour; alpha is dropped. */
fun colorToHex(color: Color): String = String.format("#%06X", color.toArgb() and 0xFFFFFF)

/**
 * Each pair is the value sent to the sign and its chip label. The first pair is the default
 * choice, and the map built from this list turns a reported mode back into its label.
 */
private val DURATION_MODES = listOf("15_minutes" to "15 Minutes", "1_hour" to "1 Hour", "until_stopped" to "Until Stopped")
/**
 * Same pair layout as DURATION_MODES; the value, not the label, is what runManualEffect receives.
 */
private val COLOR_MODES = listOf("custom_colors" to "Custom Colors", "team_colors" to "Team Colors")
/**
 * Swatches offered by ManualEffectColorPicker; colorToHex gives their strings, e.g.
 * Color(0xFFFF8000) masked to 0xFF8000 gives "#FF8000".
 */
private val PICKER_COLORS = listOf(
    Color.Red, Color(0xFFFF8000), Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.White,
)

@Composable
fun ControlsScreen(viewModel: SignViewModel) {
    // Form state is remembered per composition, so it goes back to these defaults when the screen
    // leaves composition and returns.
    val durationMode = remember { mutableStateOf(DURATION_MODES.first().first) }
    val effectName = remember { mutableStateOf("") }
    val colorMode = remember { mutableStateOf(COLOR_MODES.first().first) }
    // The colours are held as hex strings, which are what runManualEffect sends; each string also
    // seeds its picker's highlighted swatch.
    val color1 = remember { mutableStateOf("#00FF00") }
    val color2 = remember { mutableStateOf("#FFFFFF") }
    // The slider spans 0 to 100, and toInt truncates on display and on send, so 37.8 shows and
    // sends 37.
    val speed = remember { mutableStateOf(50f) }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadControls() }

    // TeamScreen hands in the team text colour and button colours; the chip colours derive from
    // them so a selected chip matches the buttons.
    TeamScreen(viewModel, "Controls") { teamTextColor, buttonColors ->
        val chipColors = FilterChipDefaults.filterChipColors(
            labelColor = teamTextColor,
            selectedContainerColor = buttonColors.containerColor,
            selectedLabelColor = buttonColors.contentColor,
        )
        // Shows the last failure of any controls call; each successful call clears it.
        viewModel.controlsError?.let { Text("⚠ $it", color = teamTextColor) }

        viewModel.runtimeStatus?.let { runtime ->
            HomeCard(teamTextColor) {
                Text("Monitor: ${if (runtime.monitorRunning) "Running" else "Stopped"}", color = teamTextColor)
                Text("LEDs: ${if (runtime.ledsActive) "Active" else "Inactive"}", color = teamTextColor)
            }
        }

        // Null until loadControls returns; the comparisons with true below treat null the same as
        // inactive.
        val manual = viewModel.manualControl
        HomeCard(teamTextColor) {
            Text("Manual Control", fontWeight = FontWeight.ExtraBold)
            Text("Manual Control: ${if (manual?.active == true) "Active" else "Off"}", color = teamTextColor)
            if (manual?.active == true) {
                // A duration value that has no label in DURATION_MODES is shown as sent by the
                // sign.
                Text("Mode: ${DURATION_MODES.toMap()[manual.durationMode] ?: manual.durationMode}", color = teamTextColor)
                // Seconds become m:ss, e.g. 125 gives "2:05". A null count is shown as having no
                // end time.
                Text(
                    "Time Left: " + (manual.remainingSeconds?.let { "%d:%02d".format(it / 60, it % 60) } ?: "Until stopped"),
                    color = teamTextColor,
                )
            }
            // Only picks the duration; nothing is sent until Start reads durationMode.
            ChoiceChips(DURATION_MODES, durationMode, chipColors)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start replaces manualControl with the state the sign returns, and that state is
                // what makes the effect card below appear.
                Button(
                    onClick = { viewModel.startManualControl(durationMode.value) },
                    modifier = Modifier.weight(1f),
                    colors = buttonColors,
                ) { Text("Start") }
                // Stop also clears manualOutput in the view model, removing the output lines.
                Button(onClick = { viewModel.stopManualControl() }, modifier = Modifier.weight(1f), colors = buttonColors) {
                    Text("Stop")
                }
            }
        }

        if (manual?.active == true) {
            HomeCard(teamTextColor) {
                Text("Manual Effect", fontWeight = FontWeight.ExtraBold)
                OutlinedTextField(
                    value = effectName.value,
                    onValueChange = { effectName.value = it },
                    label = { Text("Effect Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                ChoiceChips(COLOR_MODES, colorMode, chipColors)
                // The listener built around color1 receives each picked Color. Run Effect sends
                // whatever string color1 holds at the moment of the tap.
                ManualEffectColorPicker("Color 1", color1.value, teamTextColor, ControlsScreenHexColorListener(color1))
                ManualEffectColorPicker("Color 2", color2.value, teamTextColor, ControlsScreenHexColorListener(color2))
                Text("Speed: ${speed.value.toInt()}", color = teamTextColor)
                Slider(value = speed.value, onValueChange = { speed.value = it }, valueRange = 0f..100f)
                // All five values are read when the button is tapped, and the effect name is
                // trimmed of surrounding spaces first.
                Button(
                    onClick = {
                        viewModel.runManualEffect(
                            effectName.value.trim(), colorMode.value, color1.value, color2.value, speed.value.toInt(),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = buttonColors,
                ) { Text("Run Effect") }
                // Null until an effect run returns, and cleared again by Stop. A null effect name
                // prints as empty and a null colour as "-".
                viewModel.manualOutput?.let { output ->
                    Text(
                        "Output: ${output.type} ${output.effectName.orEmpty()} • ${output.color ?: "-"} • " +
                            "Brightness ${output.brightness}",
                        color = teamTextColor,
                    )
                    Text(
                        "${output.colorMode} • ${output.color1} / ${output.color2} • Speed ${output.speed}",
                        color = teamTextColor,
                    )
                }
            }
        }
    }
}

/**
 * Single-choice chip row: a chip shows as selected when its value equals selected.value, and
 * tapping writes its value there. Tapping the chosen chip again leaves it chosen.
 */
@Composable
private fun ChoiceChips(choices: List<Pair<String, String>>, selected: MutableState<String>, colors: SelectableChipColors) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (value, label) ->
            FilterChip(
                selected = selected.value == value,
                onClick = { selected.value = value },
                label = { Text(label) },
                colors = colors,
            )
        }
    }
}

/** A row of colour swatches; the picked colour's hex is shown and reported through [onColorPicked]. */
@Composable
internal fun ManualEffectColorPicker(label: String, hex: String, textColor: Color, onColorPicked: (Color) -> Unit) {
    // Seeded from hex only on first composition; the thick border follows this state, not later
    // values of hex.
    val selectedHex = remember { mutableStateOf(hex) }
    // Remembered so the same listener object is kept across recompositions.
    val hexListener = remember { ManualEffectColorPickerHexListener(selectedHex) }
    Text("$label: ${selectedHex.value}", color = textColor)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PICKER_COLORS.forEach { color ->
            val colorHex = colorToHex(color)
            // Each swatch is 30dp. The selected one gets a 3dp border in the text colour and the
            // others 1dp. The content description carries the label and hex for accessibility.
            Box(
                Modifier
                    .size(30.dp)
                    .background(color)
                    .border(if (colorHex == selectedHex.value) 3.dp else 1.dp, textColor)
                    .semantics { contentDescription = "$label $colorHex" }
                    .clickable {
                        // The local listener runs first, then the caller's callback, both with the
                        // same Color.
                        hexListener(color)
                        onColorPicked(color)
                    },
            )
        }
    }
}
