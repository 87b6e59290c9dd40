/*
 * Keeps every screen's state in Compose state properties that only this class writes, and runs
 * user actions as coroutines on viewModelScope. Each action goes through launchCatching, which
 * routes a failure's message into the error property of the screen that asked and leaves earlier
 * values in place. A successful run clears that error. Some actions cross screens: connecting
 * Wi-Fi or finishing setup replaces the connection, and setup and remote-mode changes also refresh
 * status. Logs keep a single current job so that a newer request can cancel an older one.
 */
package com.zalvabex.controller.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvabex.controller.data.EffectSetting
import com.zalvabex.controller.data.LogEntry
import com.zalvabex.controller.data.NetworkStatus
import com.zalvabex.controller.data.ScheduleGame
import com.zalvabex.controller.data.SignSettings
import com.zalvabex.controller.data.SignStatus
import com.zalvabex.controller.data.WifiConnectResult
import com.zalvabex.controller.data.WifiNetwork
import com.zalvabex.controller.network.ConnectionManager
import com.zalvabex.controller.network.ConnectionType
import com.zalvabex.controller.network.ManualControlState
import com.zalvabex.controller.network.ManualOutputState
import com.zalvabex.controller.network.RuntimeStatus
import com.zalvabex.controller.network.SignApi
import com.zalvabex.controller.network.SignConnection
import com.zalvabex.controller.network.WifiConnectionTransitionException
import com.zalvabex.controller.network.connectWifi
import com.zalvabex.controller.network.loadLogs
import com.zalvabex.controller.network.loadManualControlState
import com.zalvabex.controller.network.loadNetworkStatus
import com.zalvabex.controller.network.loadRuntimeStatus
import com.zalvabex.controller.network.loadScheduleResult
import com.zalvabex.controller.network.loadSettings
import com.zalvabex.controller.network.loadSignStatus
import com.zalvabex.controller.network.runManualEffect
import com.zalvabex.controller.network.scanWifiNetworks
import com.zalvabex.controller.network.setBackgroundEffects
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Entries per logs request, for refreshes and older pages alike.
 */
private const val LOG_PAGE_SIZE = 100

/**
 * Holds the state that the screens read. The network package runs its calls on the IO dispatcher;
 * a failure becomes the message of the screen that asked.
 */
class SignViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A getter, so each use fetches the Application, which outlives the view model.
     */
    private val context get() = getApplication<Application>()

    // Home and schedule
    var status by mutableStateOf<SignStatus?>(null); private set
    /**
     * True from the call to refreshStatus until its job ends, whether it succeeds, fails or is
     * cancelled.
     */
    var statusLoading by mutableStateOf(false); private set
    var statusError by mutableStateOf<String?>(null); private set
    var connection by mutableStateOf<SignConnection?>(null); private set
    var schedule by mutableStateOf<List<ScheduleGame>>(emptyList()); private set
    /**
     * The warning that came with the last schedule load; replaced on each successful refresh.
     */
    var scheduleWarning by mutableStateOf<String?>(null); private set

    // Logs
    var logs by mutableStateOf<List<LogEntry>>(emptyList()); private set
    var logsLoading by mutableStateOf(false); private set
    var logsError by mutableStateOf<String?>(null); private set
    /**
     * Taken from the last page loaded.
     */
    var logsHasMore by mutableStateOf(false); private set
    /**
     * Kept so loadOlderLogs pages through the same search the list was built from.
     */
    private var logsSearch = ""
    /**
     * The one logs request allowed to clear logsLoading; each new request cancels and replaces it.
     */
    private var logsJob: Job? = null

    // Controls
    var runtimeStatus by mutableStateOf<RuntimeStatus?>(null); private set
    /**
     * Null until loaded; afterwards replaced by whatever state start or stop returns.
     */
    var manualControl by mutableStateOf<ManualControlState?>(null); private set
    var manualOutput by mutableStateOf<ManualOutputState?>(null); private set
    var controlsError by mutableStateOf<String?>(null); private set

    // Settings
    var settings by mutableStateOf<SignSettings?>(null); private set
    var settingsError by mutableStateOf<String?>(null); private set

    // Network
    var networkStatus by mutableStateOf<NetworkStatus?>(null); private set
    var wifiNetworks by mutableStateOf<List<WifiNetwork>>(emptyList()); private set
    var wifiScanning by mutableStateOf(false); private set
    var wifiResult by mutableStateOf<WifiConnectResult?>(null); private set
    var networkError by mutableStateOf<String?>(null); private set
    /**
     * A non-error notice for a Wi-Fi change whose reply was lost.
     */
    var networkMessage by mutableStateOf<String?>(null); private set

    // Set Up / Recover Sign: step 0 is closed, 1 to 4 are the wizard's steps.
    var setupStep by mutableStateOf(0); private set
    /**
     * The network chosen at step 2, used later by connectSetup.
     */
    var setupSsid by mutableStateOf(""); private set
    var setupError by mutableStateOf<String?>(null); private set
    /**
     * Null until a setup run finds the sign on the local network.
     */
    var setupConnection by mutableStateOf<SignConnection?>(null); private set

    // Remote access
    var remoteModeEnabled by mutableStateOf(ConnectionManager.isRemoteModeEnabled()); private set
    /**
     * Read once at construction and again after each pairing.
     */
    var hasRemoteSecret by mutableStateOf(ConnectionManager.hasRemoteAppSecret(application)); private set
    var remoteError by mutableStateOf<String?>(null); private set

    /**
     * CancellationException is rethrown, so a cancelled job, such as a replaced logs request, ends
     * quietly. Any other exception becomes a message for onError.
     */
    private fun launchCatching(onError: (String) -> Unit, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When the exception has no message, its toString is used instead.
                onError(e.message ?: e.toString())
            }
        }

    /**
     * statusLoading is set before launching so the screen shows loading at once, and the
     * completion handler clears it on any outcome.
     */
    fun refreshStatus() {
        statusLoading = true
        launchCatching({ statusError = it }) {
            // The steps run in order and stop at the first failure, so a failed status load leaves
            // the old schedule in place and sets statusError.
            connection = ConnectionManager.refreshConnectionHealth(context)
            status = loadSignStatus(context)
            val result = loadScheduleResult(context)
            schedule = result.games
            scheduleWarning = result.warning
            statusError = null
            // Re-read on success so the switch shows the mode ConnectionManager now reports.
            remoteModeEnabled = ConnectionManager.isRemoteModeEnabled()
        }.invokeOnCompletion { statusLoading = false }
    }

    fun refreshLogs(search: String, force: Boolean) {
        // A poll arriving while a request runs is skipped; force replaces the running request
        // instead.
        if (logsLoading && !force) return
        logsJob?.cancel()
        logsSearch = search
        logsLoading = true
        // The identity check in the completion handler matters: job A cancelled by B finds logsJob
        // is B and leaves logsLoading true for B.
        logsJob = launchCatching({ logsError = it }) {
            // Offset 0 with the new search, so a refresh replaces the whole list.
            val page = loadLogs(search, LOG_PAGE_SIZE, 0, false, context)
            logs = page.logs
            logsHasMore = page.hasMore
            logsError = null
        }.also { job -> job.invokeOnCompletion { if (logsJob === job) logsLoading = false } }
    }

    /** Asked for by the user, so it takes over from a poll that is still running. */
    fun loadOlderLogs() {
        // Cancels any running request, a refresh included, since both write logs.
        logsJob?.cancel()
        logsLoading = true
        logsJob = launchCatching({ logsError = it }) {
            // The offset is the count already held, e.g. with 200 entries it asks from 200, and
            // the older page goes in front of the list.
            val page = loadLogs(logsSearch, LOG_PAGE_SIZE, logs.size, true, context)
            logs = page.logs + logs
            logsHasMore = page.hasMore
            logsError = null
        }.also { job -> job.invokeOnCompletion { if (logsJob === job) logsLoading = false } }
    }

    fun loadControls() {
        // Runtime status loads first; if it fails, manual state is not requested and keeps its
        // previous value.
        launchCatching({ controlsError = it }) {
            runtimeStatus = loadRuntimeStatus(context)
            manualControl = loadManualControlState(context)
            controlsError = null
        }
    }

    fun startManualControl(durationMode: String) {
        launchCatching({ controlsError = it }) {
            // The sign's reply becomes the new manual state, so the screen shows what the sign
            // accepted.
            manualControl = SignApi.startManualControl(context, durationMode)
            controlsError = null
        }
    }

    fun stopManualControl() {
        launchCatching({ controlsError = it }) {
            manualControl = SignApi.stopManualControl(context)
            // Cleared so no earlier output is shown after stopping.
            manualOutput = null
            controlsError = null
        }
    }

    fun runManualEffect(effectName: String, colorMode: String, color1: String, color2: String, speed: Int) {
        launchCatching({ controlsError = it }) {
            // The output is replaced only when the run succeeds.
            manualOutput = SignApi.runManualEffect(context, effectName, colorMode, color1, color2, speed)
            controlsError = null
        }
    }

    fun loadSettings() {
        launchCatching({ settingsError = it }) {
            // This call passes one argument and the member takes none, so it resolves to the
            // network package's loadSettings.
            settings = loadSettings(context)
            settingsError = null
        }
    }

    /** Sends the slots, then loads the settings again so the screen shows what the sign holds. */
    fun saveBackgroundEffects(effects: List<EffectSetting>) {
        launchCatching({ settingsError = it }) {
            // If sending fails, the reload is skipped and the old settings stay.
            SignApi.setBackgroundEffects(context, effects)
            settings = loadSettings(context)
            settingsError = null
        }
    }

    /**
     * Same send-then-reload order as saveBackgroundEffects, for the victory slots.
     */
    fun saveVictoryEffects(effects: List<EffectSetting>) {
        launchCatching({ settingsError = it }) {
            SignApi.setVictoryEffects(context, effects)
            settings = loadSettings(context)
            settingsError = null
        }
    }

    fun loadNetworkStatus() {
        launchCatching({ networkError = it }) {
            // This call passes one argument and the member takes none, so it resolves to the
            // network package's function.
            networkStatus = loadNetworkStatus(context)
            networkError = null
        }
    }

    fun scanWifi() {
        // The completion handler clears the flag whether the scan succeeds or fails.
        wifiScanning = true
        launchCatching({ networkError = it }) {
            // Only the list of networks is kept from the scan result.
            wifiNetworks = SignApi.scanWifiNetworks(context).networks
            networkError = null
        }.invokeOnCompletion { wifiScanning = false }
    }

    fun clearWifiNetworks() {
        // Local only; nothing is sent to the sign.
        wifiNetworks = emptyList()
    }

    /**
     * A reply lost while the sign changes networks is told to the user, and the sign is looked for
     * again on the network it joined.
     */
    fun connectWifi(ssid: String, password: String) {
        // The old result and notice are cleared first so they don't outlive this attempt.
        wifiResult = null
        networkMessage = null
        launchCatching({ networkError = it }) {
            try {
                // Three arguments, so this calls the network package's connectWifi, not this
                // method.
                wifiResult = connectWifi(context, ssid, password)
            } catch (e: WifiConnectionTransitionException) {
                networkMessage = e.message
                // wifiResult stays null on this path; if rediscovery throws, its message goes to
                // networkError.
                connection = ConnectionManager.rediscoverLocalSign(context)
            }
            // Reached after a reply or after rediscovery.
            networkError = null
        }
    }

    fun openSetup() {
        // Opening starts at step 1 and clears any error left from an earlier run.
        setupStep = 1
        setupError = null
    }

    fun cancelSetup() {
        // Only closes the wizard; setupSsid and the other setup values are kept.
        setupStep = 0
    }

    /** Checks that the setup sign answers; the requests after it resolve afresh and so reach it. */
    fun continueSetup() {
        setupError = null
        launchCatching({ setupError = it }) {
            // The result is discarded; a failure here ends the run with the step still 1 and the
            // message in setupError.
            ConnectionManager.getSetupConnection(context)
            ConnectionManager.disableRemoteMode()
            wifiNetworks = SignApi.scanWifiNetworks(context).networks
            // Step 2 is reached only once the scan has returned.
            setupStep = 2
        }
    }

    fun chooseSetupNetwork(ssid: String) {
        setupSsid = ssid
        // Goes straight to the password step.
        setupStep = 3
    }

    fun retrySetup() {
        setupError = null
        // Back to step 3 so the password can be entered again.
        setupStep = 3
    }

    /**
     * The setup hotspot goes down as the sign joins the network, so a lost reply is expected; the sign
     * is then looked for on that network, and found only when it answers there.
     */
    fun connectSetup(password: String) {
        // Step 4 is shown before the attempt. On failure it stays at 4 with setupError set, and
        // retrySetup goes back to 3.
        setupStep = 4
        setupError = null
        setupConnection = null
        launchCatching({ setupError = it }) {
            try {
                // Resolves to the network package's connectWifi by its three arguments; a
                // transition exception is swallowed, and any other exception ends the run in
                // setupError.
                connectWifi(context, setupSsid, password)
            } catch (_: WifiConnectionTransitionException) {
            }
            val found = ConnectionManager.rediscoverLocalSign(context)
            // Anything other than a local connection counts as failure, and the message names the
            // chosen network.
            if (found.type != ConnectionType.LOCAL) throw Exception("The sign was not found on $setupSsid.")
            ConnectionManager.disableRemoteMode()
            setupConnection = found
            // refreshStatus launches its own job, so a status failure shows on Home, not in setup.
            refreshStatus()
        }
    }

    fun pairRemoteAccess() {
        launchCatching({ remoteError = it }) {
            ConnectionManager.pairRemoteAccess(context)
            // Read back from ConnectionManager after pairing.
            hasRemoteSecret = ConnectionManager.hasRemoteAppSecret(context)
            remoteError = null
        }
    }

    fun setRemoteMode(enabled: Boolean) {
        // Runs directly, not through launchCatching.
        if (enabled) ConnectionManager.enableRemoteMode() else ConnectionManager.disableRemoteMode()
        // Read back from ConnectionManager rather than taken from enabled; status is then
        // refreshed under the new mode.
        remoteModeEnabled = ConnectionManager.isRemoteModeEnabled()
        refreshStatus()
    }
}
