package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.Composable
import com.zalvabex.controller.viewmodel.SignViewModel

@Composable
fun HomeScreen(viewModel: SignViewModel, onOpenSchedule: () -> Unit, onOpenControls: () -> Unit) {
}
