/*
 * Holds fixed pieces of composable UI text as lambdas in one shared object, so a screen can hand
 * the same lambda instance to a slot instead of building a new one on every recomposition. Entries
 * with no receiver render headings and field labels. Entries with a RowScope receiver render the
 * text inside buttons. Each lambda only calls Text with a literal string and reads no state, so no
 * call order is needed and any entry can go wherever its function type fits. The file-level
 * Suppress silences warnings about unreferenced entries, explicit public modifiers and camelCase
 * property names.
 */
@file:Suppress("unused", "RedundantVisibilityModifier", "ObjectPropertyName")

package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Being an object, it is created once on first access and shared by every caller. Its properties
 * are vals, so a slot that receives one keeps the same reference across recompositions.
 */
object ComposableSingletons {
    /**
     * Headings use bold weight. The plain () -> Unit type fits a title slot such as the one on a
     * Material 3 AlertDialog.
     */
    public val gameDelayTitle: @Composable () -> Unit = @Composable {
        Text("Game Delay", fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this lambda
     * can be passed straight in as a button's content.
     */
    public val gameDelaySaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val gameDelayCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val timeZoneTitle: @Composable () -> Unit = @Composable {
        Text("Time Zone", fontWeight = FontWeight.Bold)
    }

    public val timeZoneSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val timeZoneCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    /**
     * Labels keep the default font weight, unlike headings. The unit in parentheses is only text;
     * nothing here converts or checks the number entered.
     */
    public val countdownDurationLabel: @Composable () -> Unit = @Composable {
        Text("Countdown Duration (minutes)")
    }

    public val countdownSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val countdownCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val backgroundEffectsTitle: @Composable () -> Unit = @Composable {
        Text("Background Effects", fontWeight = FontWeight.Bold)
    }

    public val backgroundDurationLabel: @Composable () -> Unit = @Composable {
        Text("Duration (minutes)")
    }

    public val backgroundSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val backgroundCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val goalEffectsTitle: @Composable () -> Unit = @Composable {
        Text("Goal Effects", fontWeight = FontWeight.Bold)
    }

    public val goalDurationLabel: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val goalSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val goalCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val penaltyKillTitle: @Composable () -> Unit = @Composable {
        Text("Penalty Kill", fontWeight = FontWeight.Bold)
    }

    public val penaltyDurationLabel: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val penaltySaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val penaltyCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val powerPlayTitle: @Composable () -> Unit = @Composable {
        Text("Power Play", fontWeight = FontWeight.Bold)
    }

    public val powerPlayDurationLabel: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val powerPlaySaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val powerPlayCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val victoryEffectsTitle: @Composable () -> Unit = @Composable {
        Text("Victory Effects", fontWeight = FontWeight.Bold)
    }

    public val victoryDurationLabel: @Composable () -> Unit = @Composable {
        Text("Duration (seconds)")
    }

    public val victorySaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    /**
     * This button text is set to 12 sp and bold, while the other button texts keep the default
     * size and weight.
     */
    public val changeButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Change", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This label has no receiver, so it fits the same kind of slot as the duration labels, not a
     * button.
     */
    public val secondsLabel: @Composable () -> Unit = @Composable {
        Text("Seconds")
    }

    public val victoryCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val postDurationLabel: @Composable () -> Unit = @Composable {
        Text("Post Duration (seconds)")
    }

    public val postCountdownSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text("Save")
    }

    public val postCountdownCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    public val pregameEffectsTitle: @Composable () -> Unit = @Composable {
        Text("Pregame Effects", fontWeight = FontWeight.Bold)
    }

    public val customColorsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Custom")
    }

    public val useTeamDefaultText: @Composable RowScope.() -> Unit = @Composable {
        Text("Use Team Default")
    }
}
