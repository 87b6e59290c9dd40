/*
 * Shows the sign's Wi-Fi and remote-access controls, drawn from SignViewModel state and calling
 * back into it for every action. The only local state is the SSID whose password card is open. A
 * setup wizard is drawn at the top whenever the view model's setupStep is not 0. While the wizard
 * runs, the main list of scanned networks is hidden, so the scan results are only shown in the
 * wizard's own step 2 list. WifiPasswordCard is shared: connectWifi uses it for ordinary joins,
 * and connectSetup uses it for wizard step 3.
 */
package com.zalvabex.controller.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zalvabex.controller.data.WifiNetwork
import com.zalvabex.controller.viewmodel.SignViewModel

/**
 * The button labels below are top-level content lambdas passed as the content slot.
 * cancelButtonText is shared by WifiPasswordCard and wizard step 2, while the other two Cancel
 * values draw the same text for different steps.
 */
val setUpRecoverSignLabel: @Composable RowScope.() -> Unit = {
    Text("Set Up / Recover Sign", fontWeight = FontWeight.Bold)
}

val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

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

val connectSignCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val continueToNetworksButtonText: @Composable RowScope.() -> Unit = {
    Text("Continue to Networks")
}

val joinSignWifiCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

val openWifiSettingsButtonText: @Composable RowScope.() -> Unit = {
    Text("Open Wi-Fi Settings")
}

@Composable
fun NetworkScreen(viewModel: SignViewModel) {
    // Holds the SSID whose password card is open, and null hides the card. remember keeps it
    // across recompositions but not after the screen leaves composition.
    val passwordFor = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadNetworkStatus() }
    // The scanned list is dropped when the screen leaves.
    DisposableEffect(viewModel) { NetworkScreenWifiDisposable(viewModel) }

    TeamScreen(viewModel, "Network") { teamTextColor, buttonColors ->
        SetupWizard(viewModel, teamTextColor)
        // Connect passes the typed password with this SSID to connectWifi. The card then calls the
        // dismiss lambda, which clears passwordFor and closes the card.
        passwordFor.value?.let { ssid ->
            WifiPasswordCard(ssid, teamTextColor, onConnect = { viewModel.connectWifi(ssid, it) }) { passwordFor.value = null }
        }

        HomeCard(teamTextColor) {
            Text("Sign Wi-Fi", fontWeight = FontWeight.ExtraBold)
            viewModel.networkStatus?.let { network ->
                Text("Interface: ${network.interfaceName}", color = teamTextColor)
                // When connected is true but network is null, the SSID falls back to empty and the
                // signal to 0, giving "Connected:  (0%)".
                Text(
                    if (network.connected) "Connected: ${network.network?.ssid.orEmpty()} (${network.network?.signal ?: 0}%)"
                    else "Not connected",
                    color = teamTextColor,
                )
            }
            // Disabled while wifiScanning is true, so this button cannot start a second scan.
            Button(onClick = { viewModel.scanWifi() }, enabled = !viewModel.wifiScanning, colors = buttonColors) {
                Text(if (viewModel.wifiScanning) "Scanning..." else "Scan Wi-Fi")
            }
            // Hidden while the wizard runs, because wizard step 2 lists the same wifiNetworks. A
            // tap here opens the ordinary password card, not the setup flow.
            if (viewModel.setupStep == 0) {
                viewModel.wifiNetworks.forEach { network ->
                    WifiNetworkRow(network, teamTextColor) { passwordFor.value = network.ssid }
                }
            }
            // The "(previously …)" suffix is added only when previousConnection is non-null.
            viewModel.wifiResult?.let { result ->
                Text(
                    "Connected to ${result.network?.ssid.orEmpty()}" +
                        (result.previousConnection?.let { " (previously $it)" } ?: ""),
                    color = teamTextColor,
                )
            }
            viewModel.networkMessage?.let { Text(it, color = teamTextColor) }
            viewModel.networkError?.let { Text("⚠ $it", color = teamTextColor) }
            Button(onClick = { viewModel.openSetup() }, colors = buttonColors, content = setUpRecoverSignLabel)
        }

        HomeCard(teamTextColor) {
            Text("Remote Access", fontWeight = FontWeight.ExtraBold)
            viewModel.connection?.let {
                Text("Connection: ${it.type} • ${it.displayAddress}", color = teamTextColor)
            }
            Text("Paired: ${if (viewModel.hasRemoteSecret) "Yes" else "No"}", color = teamTextColor)
            Text("Remote Mode: ${if (viewModel.remoteModeEnabled) "On" else "Off"}", color = teamTextColor)
            viewModel.remoteError?.let { Text("⚠ $it", color = teamTextColor) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.pairRemoteAccess() }, colors = buttonColors) { Text("Pair Remote Access") }
                // Sends the negation of the current value, so the label names the action a tap
                // will take, not the current mode.
                Button(onClick = { viewModel.setRemoteMode(!viewModel.remoteModeEnabled) }, colors = buttonColors) {
                    Text(if (viewModel.remoteModeEnabled) "Remote Off" else "Remote On")
                }
            }
        }
    }
}

@Composable
private fun WifiNetworkRow(network: WifiNetwork, textColor: Color, onClick: () -> Unit) {
    // listOfNotNull drops a null ssid or security, and "Connected" unless connected is true. For
    // example, ssid "Home", signal 70, security "WPA2" and connected gives "Home • 70% • WPA2 •
    // Connected".
    Text(
        listOfNotNull(network.ssid, "${network.signal}%", network.security, "Connected".takeIf { network.connected })
            .joinToString(" • "),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        color = textColor,
    )
}

@Composable
private fun WifiPasswordCard(ssid: String, textColor: Color, onConnect: (String) -> Unit, onDismiss: () -> Unit) {
    val password = remember { mutableStateOf("") }
    HomeCard(textColor) {
        stepThreePasswordTitle()
        Text(ssid)
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = wifiPasswordLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row {
            // onConnect runs first so the password is handed over before onDismiss removes the
            // card.
            TextButton(onClick = {
                onConnect(password.value)
                onDismiss()
            }) { Text("Connect") }
            TextButton(onClick = onDismiss, content = cancelButtonText)
        }
    }
}

/** Join the sign's setup Wi-Fi, choose a network, give its password, connect and find the sign again. */
@Composable
private fun SetupWizard(viewModel: SignViewModel, textColor: Color) {
    val context = LocalContext.current
    val step = viewModel.setupStep
    // Step 3 shows only the password card for setupSsid, with no step header or buttons. The
    // dismiss lambda reads setupStep again at click time. Connect also calls it right after
    // connectSetup, so setup is cancelled only if the step is still 3 at that moment, and Cancel
    // tapped at step 3 always cancels.
    if (step == 3) {
        WifiPasswordCard(viewModel.setupSsid, textColor, onConnect = viewModel::connectSetup) {
            if (viewModel.setupStep == 3) viewModel.cancelSetup()
        }
        return
    }
    // A step of 0 means no setup is running, so nothing is drawn.
    if (step == 0) return
    HomeCard(textColor) {
        Text(
            when (step) {
                1 -> "Step 1 of 4 — Join the Sign's Wi-Fi"
                2 -> "Step 2 of 4 — Choose a Network"
                else -> "Step 4 of 4 — Connect the Sign"
            },
            fontWeight = FontWeight.Bold,
        )
        when (step) {
            1 -> {
                Text("Join this phone to the Wi-Fi network whose name begins with \"NHL-Sign-Setup-\", then come back.")
                TextButton(
                    onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                    content = openWifiSettingsButtonText,
                )
            }
            // At this step a row tap gives the SSID to chooseSetupNetwork instead of opening the
            // local password card.
            2 -> viewModel.wifiNetworks.forEach { network ->
                WifiNetworkRow(network, textColor) { viewModel.chooseSetupNetwork(network.ssid) }
            }
            else -> Text(
                viewModel.setupConnection?.let { "The sign joined ${viewModel.setupSsid} and was found at ${it.displayAddress}." }
                    ?: if (viewModel.setupError == null) "Connecting the sign to ${viewModel.setupSsid}..." else "",
            )
        }
        viewModel.setupError?.let { Text("⚠ $it") }
        Row {
            // There is no else branch, so step 2, or step 4 with neither a connection nor an
            // error, gets no primary button. The connection is checked first, so Done wins if both
            // a connection and an error are set.
            when {
                step == 1 -> TextButton(onClick = viewModel::continueSetup, content = continueToNetworksButtonText)
                step == 4 && viewModel.setupConnection != null ->
                    TextButton(onClick = viewModel::cancelSetup, content = doneButtonText)
                step == 4 && viewModel.setupError != null ->
                    TextButton(onClick = viewModel::retrySetup, content = tryAgainButtonText)
            }
            // Cancel is shown at every drawn step. At step 4, Done calls the same cancelSetup.
            TextButton(
                onClick = viewModel::cancelSetup,
                content = when (step) {
                    1 -> joinSignWifiCancelButtonText
                    2 -> cancelButtonText
                    else -> connectSignCancelButtonText
                },
            )
        }
    }
}
