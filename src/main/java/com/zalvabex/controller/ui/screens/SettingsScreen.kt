/*
 * Shows the sign's settings as read-only cards and lets the background and victory effect lists be
 * edited in place. Settings are loaded on entry, and nothing below the error line is drawn until
 * they arrive. A Change button sets a flag that opens an EffectsEditor. The editor works on its
 * own copy of the slots and hands the whole list to the matching save method, which sends it and
 * reloads settings. Many titles and labels are composable lambdas from Labels rather than literal
 * strings.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zalvabex.controller.data.EffectSetting
import com.zalvabex.controller.ui.screens.ComposableSingletons as Labels
import com.zalvabex.controller.viewmodel.SignViewModel

@Composable
fun SettingsScreen(viewModel: SignViewModel) {
    // Each flag opens one editor; both editors can be open at once, and the flags reset when the
    // screen leaves composition.
    val editingBackground = remember { mutableStateOf(false) }
    val editingVictory = remember { mutableStateOf(false) }

    // Runs once per entry into composition.
    LaunchedEffect(Unit) { viewModel.loadSettings() }

    TeamScreen(viewModel, "Settings") { teamTextColor, buttonColors ->
        viewModel.settingsError?.let { Text("⚠ $it", color = teamTextColor) }
        // Returns from the TeamScreen lambda, so only the title and any error show until settings
        // load.
        val settings = viewModel.settings ?: return@TeamScreen
        if (editingBackground.value) {
            // Drawn above the cards while open. The effects passed here seed the editor only when
            // it first appears, and onSave is the view model's save method.
            EffectsEditor(
                title = Labels.backgroundEffectsTitle,
                durationLabel = Labels.backgroundDurationLabel,
                saveText = Labels.backgroundSaveText,
                cancelText = Labels.backgroundCancelText,
                effects = settings.backgroundEffects,
                onSave = viewModel::saveBackgroundEffects,
                onDismiss = { editingBackground.value = false },
                teamTextColor = teamTextColor,
            )
        }
        if (editingVictory.value) {
            // Same as the background editor, wired to the victory list and its save method.
            EffectsEditor(
                title = Labels.victoryEffectsTitle,
                durationLabel = Labels.victoryDurationLabel,
                saveText = Labels.victorySaveText,
                cancelText = Labels.victoryCancelText,
                effects = settings.victoryEffects,
                onSave = viewModel::saveVictoryEffects,
                onDismiss = { editingVictory.value = false },
                teamTextColor = teamTextColor,
            )
        }
        // Values straight from the loaded settings; each Row pairs a composable label with its
        // value text.
        HomeCard(teamTextColor) {
            Labels.gameDelayTitle()
            Text("Mode: ${settings.delayMode}")
            Row { Labels.secondsLabel(); Text(": ${settings.delaySeconds}") }
        }
        HomeCard(teamTextColor) {
            Labels.timeZoneTitle()
            Text(settings.timezone)
        }
        HomeCard(teamTextColor) {
            Text("Colors", fontWeight = FontWeight.Bold)
            // These labels are invoked with the Row's scope passed in explicitly as their
            // receiver.
            Row { Labels.customColorsText(this); Text(": ${settings.customPrimary} / ${settings.customSecondary}") }
            Row { Labels.useTeamDefaultText(this); Text(": ${settings.teamPrimary} / ${settings.teamSecondary}") }
            // The effective pair as reported by the sign, shown next to the custom and team pairs.
            Text("Effective: ${settings.effectivePrimary} / ${settings.effectiveSecondary}")
        }
        HomeCard(teamTextColor) {
            Labels.pregameEffectsTitle()
            Text("Countdown: ${settings.pregameCountdown.effect}")
            Row { Labels.countdownDurationLabel(); Text(": ${settings.pregameCountdown.duration}") }
            Text("Post Countdown: ${settings.postCountdown.effect}")
            Row { Labels.postDurationLabel(); Text(": ${settings.postCountdown.duration}") }
        }
        EffectsCard(Labels.backgroundEffectsTitle, settings.backgroundEffects, teamTextColor) {
            // Only the background and victory cards carry a Change button.
            Button(onClick = { editingBackground.value = true }, colors = buttonColors, content = Labels.changeButtonText)
        }
        EffectsCard(Labels.goalEffectsTitle, settings.goalEffects, teamTextColor)
        // Penalty and power play are single settings wrapped in one-item lists, so each renders as
        // a "1." row.
        EffectsCard(Labels.penaltyKillTitle, listOf(settings.penalty), teamTextColor)
        EffectsCard(Labels.powerPlayTitle, listOf(settings.powerPlay), teamTextColor)
        EffectsCard(Labels.victoryEffectsTitle, settings.victoryEffects, teamTextColor) {
            Button(onClick = { editingVictory.value = true }, colors = buttonColors, content = Labels.changeButtonText)
        }
    }
}

/** A titled card with one row of name and duration per effect, and an optional action below. */
@Composable
private fun EffectsCard(
    title: @Composable () -> Unit,
    effects: List<EffectSetting>,
    teamTextColor: Color,
    action: @Composable () -> Unit = {},
) {
    HomeCard(teamTextColor) {
        title()
        // Each effect becomes one numbered row, e.g. effect "pulse", duration "30" and unit "s" at
        // index 0 give "1. pulse — 30 s".
        effects.map { SettingValue(it.effect, "${it.duration} ${it.unit}") }.forEachIndexed { index, value ->
            Text("${index + 1}. ${value.name} — ${value.duration}")
        }
        // Defaults to an empty composable, so cards without an action draw nothing here.
        action()
    }
}

/** One row per slot: effect name and duration. Save hands on the edited slots; Cancel drops them. */
@Composable
private fun EffectsEditor(
    title: @Composable () -> Unit,
    durationLabel: @Composable () -> Unit,
    saveText: @Composable RowScope.() -> Unit,
    cancelText: @Composable RowScope.() -> Unit,
    effects: List<EffectSetting>,
    onSave: (List<EffectSetting>) -> Unit,
    onDismiss: () -> Unit,
    teamTextColor: Color,
) {
    // Copies effects once when the editor enters composition. Closing removes it, so reopening
    // copies afresh from the settings then loaded, and Cancel needs no undo.
    val edited = remember { mutableStateListOf(*effects.toTypedArray()) }
    HomeCard(teamTextColor) {
        title()
        edited.forEachIndexed { index, effect ->
            Text("Slot ${effect.slot ?: index + 1}", color = teamTextColor, fontWeight = FontWeight.Bold)
            // Each keystroke replaces the item at index with a copy, which the state list
            // registers as a change that triggers recomposition.
            OutlinedTextField(
                value = effect.effect,
                onValueChange = { edited[index] = effect.copy(effect = it) },
                label = { Text("Effect") },
                singleLine = true,
            )
            // Duration is edited and saved as typed text.
            OutlinedTextField(
                value = effect.duration,
                onValueChange = { edited[index] = effect.copy(duration = it) },
                label = durationLabel,
                singleLine = true,
            )
        }
        Row {
            // Save hands over a plain copy of the list and then closes. The save runs in the
            // background, so the editor is gone before the reload arrives. A failure shows as the
            // settings error, with the old values still listed.
            TextButton(onClick = {
                onSave(edited.toList())
                onDismiss()
            }, content = saveText)
            // Cancel only closes; the edited copy leaves composition with the editor.
            TextButton(onClick = onDismiss, content = cancelText)
        }
    }
}
