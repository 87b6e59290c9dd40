package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.Composable
import com.zalvabex.controller.viewmodel.SignViewModel

@Composable
fun SettingsScreen(viewModel: SignViewModel) {
}
