package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val backButtonText: @Composable RowScope.() -> Unit = {
    Text("‹ Back", fontWeight = FontWeight.Bold)
}

/**
 * An unsized Spacer with bottom padding takes up 12 dp of height, and the LazyItemScope receiver
 * lets it serve as a lazy list item.
 */
val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.padding(bottom = 12.dp))
}
