/*
 * Converts each color it is called with into a hex string through colorToHex and writes it to
 * hexColor, so composables reading that state recompose.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ControlsScreenHexColorListener(
    private val hexColor: MutableState<String>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        hexColor.value = colorToHex(color)
    }
}
