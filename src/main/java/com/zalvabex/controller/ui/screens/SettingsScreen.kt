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
    val editingBackground = remember { mutableStateOf(false) }
    val editingVictory = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { viewModel.loadSettings() }

    TeamScreen(viewModel, "Settings") { teamTextColor, buttonColors ->
        viewModel.settingsError?.let { Text("⚠ $it", color = teamTextColor) }
        val settings = viewModel.settings ?: return@TeamScreen
        if (editingBackground.value) {
            EffectsEditor(
                title = Labels.lambdaNeg1535244188,
                durationLabel = Labels.lambdaNeg614460006,
                saveText = Labels.lambda1341666054,
                cancelText = Labels.lambda18487108,
                effects = settings.backgroundEffects,
                onSave = viewModel::saveBackgroundEffects,
                onDismiss = { editingBackground.value = false },
                teamTextColor = teamTextColor,
            )
        }
        if (editingVictory.value) {
            EffectsEditor(
                title = Labels.lambda1653195316,
                durationLabel = Labels.lambdaNeg453529410,
                saveText = Labels.lambdaNeg739281114,
                cancelText = Labels.lambdaNeg1350550172,
                effects = settings.victoryEffects,
                onSave = viewModel::saveVictoryEffects,
                onDismiss = { editingVictory.value = false },
                teamTextColor = teamTextColor,
            )
        }
        HomeCard(teamTextColor) {
            Labels.lambda1693831295()
            Text("Mode: ${settings.delayMode}")
            Row { Labels.lambdaNeg1982738605(); Text(": ${settings.delaySeconds}") }
        }
        HomeCard(teamTextColor) {
            Labels.lambdaNeg607659187()
            Text(settings.timezone)
        }
        HomeCard(teamTextColor) {
            Text("Colors", fontWeight = FontWeight.Bold)
            Row { Labels.lambda812956280(this); Text(": ${settings.customPrimary} / ${settings.customSecondary}") }
            Row { Labels.lambda354959577(this); Text(": ${settings.teamPrimary} / ${settings.teamSecondary}") }
            Text("Effective: ${settings.effectivePrimary} / ${settings.effectiveSecondary}")
        }
        HomeCard(teamTextColor) {
            Labels.lambda1705651899()
            Text("Countdown: ${settings.pregameCountdown.effect}")
            Row { Labels.lambdaNeg1632620596(); Text(": ${settings.pregameCountdown.duration}") }
            Text("Post Countdown: ${settings.postCountdown.effect}")
            Row { Labels.lambda1149559875(); Text(": ${settings.postCountdown.duration}") }
        }
        EffectsCard(Labels.lambdaNeg1535244188, settings.backgroundEffects, teamTextColor) {
            Button(onClick = { editingBackground.value = true }, colors = buttonColors, content = Labels.lambda1563693422)
        }
        EffectsCard(Labels.lambdaNeg434768545, settings.goalEffects, teamTextColor)
        EffectsCard(Labels.lambdaNeg1369057705, listOf(settings.penalty), teamTextColor)
        EffectsCard(Labels.lambdaNeg1366973305, listOf(settings.powerPlay), teamTextColor)
        EffectsCard(Labels.lambda1653195316, settings.victoryEffects, teamTextColor) {
            Button(onClick = { editingVictory.value = true }, colors = buttonColors, content = Labels.lambda1563693422)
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
        effects.map { SettingValue(it.effect, "${it.duration} ${it.unit}") }.forEachIndexed { index, value ->
            Text("${index + 1}. ${value.name} — ${value.duration}")
        }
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
    val edited = remember { mutableStateListOf(*effects.toTypedArray()) }
    HomeCard(teamTextColor) {
        title()
        edited.forEachIndexed { index, effect ->
            Text("Slot ${effect.slot ?: index + 1}", color = teamTextColor, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = effect.effect,
                onValueChange = { edited[index] = effect.copy(effect = it) },
                label = { Text("Effect") },
                singleLine = true,
            )
            OutlinedTextField(
                value = effect.duration,
                onValueChange = { edited[index] = effect.copy(duration = it) },
                label = durationLabel,
                singleLine = true,
            )
        }
        Row {
            TextButton(onClick = {
                onSave(edited.toList())
                onDismiss()
            }, content = saveText)
            TextButton(onClick = onDismiss, content = cancelText)
        }
    }
}
