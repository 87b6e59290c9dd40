package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zalvabex.controller.viewmodel.SignViewModel

/**
 * The RowScope receiver matches a Material 3 button's content slot, so these values can be passed
 * straight in as button content.
 */
val setUpRecoverSignLabel: @Composable RowScope.() -> Unit = {
    Text("Set Up / Recover Sign", fontWeight = FontWeight.Bold)
}

val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * With no receiver, this fits plain composable slots, such as a dialog title or a text field
 * label.
 */
val stepThreePasswordTitle: @Composable () -> Unit = {
    Text("Step 3 of 4 — Enter Wi-Fi Password", fontWeight = FontWeight.Bold)
}

val wifiPasswordLabel: @Composable () -> Unit = {
    Text("Wi-Fi Password")
}

val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("Done")
}

val tryAgainButtonText: @Composable RowScope.() -> Unit = {
    Text("Try Again")
}

val cancelButtonText2: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val continueToNetworksButtonText: @Composable RowScope.() -> Unit = {
    Text("Continue to Networks")
}

val cancelButtonText3: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val openWifiSettingsButtonText: @Composable RowScope.() -> Unit = {
    Text("Open Wi-Fi Settings")
}

@Composable
fun NetworkScreen(viewModel: SignViewModel) {
}
