package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.zalvabex.controller.viewmodel.SignViewModel

/** "#RRGGBB" for a colour; alpha is dropped. */
fun colorToHex(color: Color): String = String.format("#%06X", color.toArgb() and 0xFFFFFF)

@Composable
fun ControlsScreen(viewModel: SignViewModel) {
}
