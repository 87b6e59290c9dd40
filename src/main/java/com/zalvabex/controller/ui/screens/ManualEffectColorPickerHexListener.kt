/*
 * Converts each picked color into a hex string through colorToHex and writes it to selectedHex, so
 * readers of that state recompose.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ManualEffectColorPickerHexListener(
    private val selectedHex: MutableState<String>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        selectedHex.value = colorToHex(color)
    }
}
