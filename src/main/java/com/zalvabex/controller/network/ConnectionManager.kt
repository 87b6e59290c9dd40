/*
 * Chooses and tracks how the app reaches the sign: through the fixed setup address, through a
 * local address on the home network, or through a remote gateway that accepts a stored bearer
 * token. getConnection resolves a mode once and caches it in activeConnectionType. Later calls
 * rebuild a SignConnection from that cached mode, while refreshConnectionHealth probes the saved
 * local address and moves between LOCAL and REMOTE only after consecutive successes or failures.
 * The saved local address and the remote token live in one private SharedPreferences file, written
 * by resolution, rediscovery and pairRemoteAccess. openApiConnection and openHttpConnection turn a
 * resolved mode into an HttpURLConnection, binding setup traffic to the Wi-Fi network.
 */
package com.zalvabex.controller.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Single process-wide instance, so the cached mode and both counters are shared by every caller.
 */
object ConnectionManager {

    /**
     * This one preferences file holds both the saved local address and the remote token, and every
     * read and write here opens it with MODE_PRIVATE.
     */
    private const val PREFS_NAME = "nhl_led_sign_preferences"
    private const val PI_ADDRESS_KEY = "pi_address"

    /**
     * The setup address and any local address both use this port; the remote base URL carries its
     * own scheme and port.
     */
    private const val HTTP_PORT = 5000

    /**
     * Read once from a JVM system property when the object is initialised; openHttpConnection
     * compares url.host against this value to decide whether to bind to Wi-Fi.
     */
    private val SETUP_ADDRESS = System.getProperty("sign.setupAddress", "10.42.0.1")

    /**
     * getSavedPiAddress falls back to this when nothing has been saved, so local probing always
     * has an address to try.
     */
    private const val DEFAULT_PI_ADDRESS = "192.168.1.122"

    private val SETUP_BASE_URL = "http://$SETUP_ADDRESS:$HTTP_PORT"

    private val REMOTE_BASE_URL = System.getProperty("sign.remoteBaseUrl", "https://remote.ledsign-cloud.example")

    private const val REMOTE_APP_SECRET_KEY = "remote_app_secret"

    /**
     * Null means no mode has been resolved yet or it was cleared, which makes getConnection run
     * the full resolution. Volatile so that a write on one IO thread is seen by the next reader.
     */
    @Volatile
    private var activeConnectionType: ConnectionType? = null

    /**
     * Counts consecutive successful local probes while in REMOTE; reaching 3 switches back to
     * LOCAL.
     */
    private var localSuccessCount = 0

    /**
     * Counts consecutive failed local probes while in LOCAL; reaching 2 switches to REMOTE, but
     * only if a token is saved.
     */
    private var localFailureCount = 0

    /**
     * Returns the cached mode without any probing when one is set. Otherwise it resolves in
     * priority order: a reachable saved or discovered address, then the setup probe over Wi-Fi,
     * then remote if a token is saved. It runs on Dispatchers.IO because resolution makes blocking
     * HTTP calls.
     */
    suspend fun getConnection(
        context: Context
    ): SignConnection = withContext(Dispatchers.IO) {

        when (activeConnectionType) {

            ConnectionType.SETUP -> {

                return@withContext SignConnection(
                    type = ConnectionType.SETUP,
                    baseUrl = SETUP_BASE_URL,
                    displayAddress = SETUP_ADDRESS
                )
            }

            ConnectionType.LOCAL -> {

                // The address is re-read on each call, so a newer address saved by rediscovery is
                // picked up without clearing the cached mode.
                val currentAddress =
                    getSavedPiAddress(context)

                return@withContext SignConnection(
                    type = ConnectionType.LOCAL,
                    baseUrl = buildLocalBaseUrl(currentAddress),
                    displayAddress = currentAddress
                )
            }

            ConnectionType.REMOTE -> {

                // A cached REMOTE mode is dropped if the token is missing or blank, and execution
                // then falls through to the full resolution below instead of returning.
                if (!hasRemoteAppSecret(context)) {
                    activeConnectionType = null
                } else {

                    return@withContext SignConnection(
                        type = ConnectionType.REMOTE,
                        baseUrl = REMOTE_BASE_URL,
                        displayAddress = "remote.ledsign-cloud.example"
                    )
                }
            }

            null -> {
                // First resolution flow below.
            }
        }

        // This may probe the saved address, run discovery and persist a newly found address as a
        // side effect.
        val localAddress =
            resolveLocalAddress(context)

        // Discovery can return the setup address itself. In that case the mode is SETUP rather
        // than LOCAL, so later requests are routed over Wi-Fi.
        if (localAddress == SETUP_ADDRESS) {
            activeConnectionType = ConnectionType.SETUP

            return@withContext SignConnection(
                type = ConnectionType.SETUP,
                baseUrl = SETUP_BASE_URL,
                displayAddress = SETUP_ADDRESS
            )
        }

        if (localAddress != null) {
            activeConnectionType = ConnectionType.LOCAL

            return@withContext SignConnection(
                type = ConnectionType.LOCAL,
                baseUrl = buildLocalBaseUrl(localAddress),
                displayAddress = localAddress
            )
        }

        // This runs only after local resolution fails. Unlike isSignReachable, this probe goes
        // through the Wi-Fi network, so it can succeed when the default route is another network.
        if (isSetupReachable(context)) {
            activeConnectionType = ConnectionType.SETUP

            return@withContext SignConnection(
                type = ConnectionType.SETUP,
                baseUrl = SETUP_BASE_URL,
                displayAddress = SETUP_ADDRESS
            )
        }

        if (hasRemoteAppSecret(context)) {
            activeConnectionType =
                ConnectionType.REMOTE

            return@withContext SignConnection(
                type = ConnectionType.REMOTE,
                baseUrl = REMOTE_BASE_URL,
                displayAddress = "remote.ledsign-cloud.example"
            )
        }

        // Reached when every option fails. activeConnectionType stays null, so the next call
        // retries from scratch.
        throw Exception(
            "NHL LED Sign could not be found."
        )
    }
    /**
     * Triggers resolution if needed and throws unless the resulting mode is LOCAL, so callers
     * never receive the setup or remote host here.
     */
    suspend fun getPiAddress(context: Context): String {

        val connection = getConnection(context)

        if (connection.type != ConnectionType.LOCAL) {
            throw Exception(
                "Current connection is not local."
            )
        }

        return connection.displayAddress
    }

    /**
     * Meant to be called repeatedly: each call probes the saved local address once and updates the
     * counters. For example, in REMOTE, three calls in a row with a successful probe switch to
     * LOCAL on the third call; one failure in between resets the count to 0.
     */
    suspend fun refreshConnectionHealth(
        context: Context
    ): SignConnection = withContext(Dispatchers.IO) {

        if (activeConnectionType == null) {
            return@withContext getConnection(context)
        }

        // SETUP is returned without probing, so the counters never change while in setup mode.
        if (
            activeConnectionType ==
            ConnectionType.SETUP
        ) {
            return@withContext SignConnection(
                type = ConnectionType.SETUP,
                baseUrl = SETUP_BASE_URL,
                displayAddress = SETUP_ADDRESS
            )
        }

        val localAddress =
            getSavedPiAddress(context)

        // Probed the same way in LOCAL and REMOTE. The probe is bound to the Wi-Fi network and
        // returns false when there is none.
        val localReachable =
            isLocalRuntimeReachable(
                context = context,
                address = localAddress
            )

        when (activeConnectionType) {

            ConnectionType.REMOTE -> {

                if (localReachable) {
                    localSuccessCount++
                } else {
                    localSuccessCount = 0
                }

                // Both counters are zeroed on switching, so the new mode starts its own count from
                // scratch.
                if (localSuccessCount >= 3) {

                    activeConnectionType =
                        ConnectionType.LOCAL

                    localSuccessCount = 0
                    localFailureCount = 0

                    return@withContext SignConnection(
                            type = ConnectionType.LOCAL,
                            baseUrl =
                                buildLocalBaseUrl(
                                    localAddress
                                ),
                            displayAddress =
                                localAddress
                        )
                }

                return@withContext SignConnection(
                    type = ConnectionType.REMOTE,
                    baseUrl = REMOTE_BASE_URL,
                    displayAddress = "remote.ledsign-cloud.example"
                )
            }

            ConnectionType.LOCAL -> {

                if (localReachable) {
                    localFailureCount = 0
                } else {
                    localFailureCount++
                }

                // For example, two failed probes in a row raise the count to 2. Without a saved
                // token the mode stays LOCAL, and the count keeps growing until a success resets
                // it.
                if (
                    localFailureCount >= 2 &&
                    hasRemoteAppSecret(context)
                ) {

                    activeConnectionType =
                        ConnectionType.REMOTE

                    localFailureCount = 0
                    localSuccessCount = 0

                    return@withContext SignConnection(
                            type = ConnectionType.REMOTE,
                            baseUrl = REMOTE_BASE_URL,
                            displayAddress =
                                "remote.ledsign-cloud.example"
                        )
                }

                return@withContext SignConnection(
                    type = ConnectionType.LOCAL,
                    baseUrl = buildLocalBaseUrl(
                        localAddress
                    ),
                    displayAddress = localAddress
                )
            }

            else -> {
                // Covers a null mode read here; the checks above already returned for null and
                // SETUP on their own earlier reads of the field.
                return@withContext getConnection(
                    context
                )
            }
        }
    }

    suspend fun getBaseUrl(
        context: Context
    ): String {
        return getConnection(context).baseUrl
    }

    /**
     * Forces REMOTE without checking for a token; the next getConnection clears it back to null if
     * no token is saved.
     */
    fun enableRemoteMode() {

        activeConnectionType =
            ConnectionType.REMOTE

        localSuccessCount = 0
        localFailureCount = 0
    }

    /**
     * Clears the mode entirely, so the next getConnection re-runs the full resolution rather than
     * simply choosing LOCAL.
     */
    fun disableRemoteMode() {

        activeConnectionType = null

        localSuccessCount = 0
        localFailureCount = 0
    }

    fun isRemoteModeEnabled(): Boolean {
        return activeConnectionType ==
                ConnectionType.REMOTE
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences hold the new value
     * at once, so hasRemoteAppSecret sees it straight away.
     */
    fun saveRemoteAppSecret(
        context: Context,
        secret: String
    ) {

        context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )
            .edit()
            .putString(
                REMOTE_APP_SECRET_KEY,
                secret
            )
            .apply()
    }

    /**
     * isNullOrBlank treats a missing, empty or whitespace-only value alike as no token, which also
     * disables the remote fallback in getConnection and refreshConnectionHealth.
     */
    fun hasRemoteAppSecret(
        context: Context
    ): Boolean {

        return !getRemoteAppSecret(
            context
        ).isNullOrBlank()
    }

    /**
     * Pairs in two steps. It first asks the sign on the local network for a device id and a
     * pairing token, then exchanges those at the remote gateway for an app token, which is stored
     * for Bearer authentication. Any non-200 status, false or missing ok flag, or blank field
     * throws, and nothing is saved unless every step succeeds.
     */
    suspend fun pairRemoteAccess(
        context: Context
    ) = withContext(Dispatchers.IO) {

        // The sign must be found locally first; this call may also persist a rediscovered address.
        val localAddress =
            resolveLocalAddress(context)
                ?: throw Exception(
                    "The NHL Sign must be connected locally before remote access can be paired."
                )

        val tokenResponse = run {

            val connection =
                openHttpConnection(
                    context = context,
                    url = URL(
                        "${buildLocalBaseUrl(localAddress)}/api/remote/pairing-token"
                    )
                )

            try {

                connection.requestMethod =
                    "POST"

                connection.connectTimeout =
                    5_000

                connection.readTimeout =
                    5_000

                connection.doOutput =
                    true

                // The POST has an empty body with a fixed length of zero, so a zero Content-Length
                // is sent instead of chunked encoding.
                connection.setFixedLengthStreamingMode(
                    0
                )

                val response =
                    connection.responseCode

                if (response != HttpURLConnection.HTTP_OK) {
                    throw Exception(
                        "The sign could not create a remote pairing token."
                    )
                }

                // This is the run block's last expression, so the body text becomes tokenResponse;
                // the finally block still disconnects after it is read.
                connection.inputStream.bufferedReader().use {
                    it.readText()
                }

            } finally {
                connection.disconnect()
            }
        }

        val tokenJson =
            JSONObject(tokenResponse)

        // optBoolean with a default of false means a missing ok field counts as a rejection.
        if (!tokenJson.optBoolean("ok", false)) {

            throw Exception(
                "The sign rejected the remote pairing request."
            )
        }

        // optString returns an empty string for a missing key, which the blank check below
        // catches.
        val deviceId =
            tokenJson.optString(
                "device_id"
            )

        val pairingToken =
            tokenJson.optString(
                "pairing_token"
            )

        if (
            deviceId.isBlank() ||
            pairingToken.isBlank()
        ) {
            throw Exception(
                "The sign returned an invalid remote pairing response."
            )
        }

        val pairingRequest =
            JSONObject().apply {

                put(
                    "device_id",
                    deviceId
                )

                put(
                    "pairing_token",
                    pairingToken
                )

                put(
                    "app_name",
                    "ScoreGlow Android"
                )
            }

        val pairingResponse = run {

            // Opened directly rather than through openHttpConnection; since the gateway host is
            // not the setup address, that function would also use the default route.
            val connection =
                URL(
                    "$REMOTE_BASE_URL/gateway/pair"
                ).openConnection()
                        as HttpURLConnection

            try {

                connection.requestMethod =
                    "POST"

                connection.connectTimeout =
                    10_000

                connection.readTimeout =
                    10_000

                connection.doOutput =
                    true

                connection.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )

                // Closing the writer through use flushes the JSON body before responseCode sends
                // the request and reads the reply.
                connection.outputStream
                    .bufferedWriter()
                    .use {
                        it.write(
                            pairingRequest
                                .toString()
                        )
                    }

                val response =
                    connection.responseCode

                if (response != HttpURLConnection.HTTP_OK) {
                    throw Exception(
                        "Remote pairing could not be completed."
                    )
                }

                connection.inputStream
                    .bufferedReader()
                    .use {
                        it.readText()
                    }

            } finally {
                connection.disconnect()
            }
        }

        val pairingJson =
            JSONObject(pairingResponse)

        if (!pairingJson.optBoolean("ok", false)) {

            throw Exception(
                "Remote pairing was rejected."
            )
        }

        val appToken =
            pairingJson.optString(
                "app_token"
            )

        if (appToken.isBlank()) {

            throw Exception(
                "Remote pairing did not return an application credential."
            )
        }

        // Stored only after every check passes. Pairing does not change activeConnectionType, so
        // REMOTE is used only once getConnection, refreshConnectionHealth or enableRemoteMode
        // selects it.
        saveRemoteAppSecret(
            context = context,
            secret = appToken
        )
    }

    /**
     * Returns null when no token has been stored.
     */
    private fun getRemoteAppSecret(
        context: Context
    ): String? {

        return context
            .getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )
            .getString(
                REMOTE_APP_SECRET_KEY,
                null
            )
    }

    /**
     * Returns an HttpURLConnection for the resolved mode that has not been sent yet; callers set
     * the method and body and then trigger the request. For example, path "api/status" becomes
     * "/api/status" and is appended to the base URL.
     */
    suspend fun openApiConnection(
        context: Context,
        path: String
    ): HttpURLConnection {

        val connection =
            getConnection(context)

        val normalizedPath =

            if (path.startsWith("/")) {
                path
            } else {
                "/$path"
            }

        val httpConnection =

            openHttpConnection(
                context = context,
                url = URL(
                    connection.baseUrl +
                            normalizedPath
                )
            )

        // Only remote requests carry the Bearer header; local and setup requests are sent without
        // an Authorization header.
        if (
            connection.type ==
            ConnectionType.REMOTE
        ) {

            val secret =
                getRemoteAppSecret(
                    context
                )

            if (secret == null) {

                throw Exception(
                    "Remote access has not been paired."
                )
            }

            httpConnection.setRequestProperty(
                "Authorization",
                "Bearer $secret"
            )
        }

        return httpConnection
    }

    /**
     * Used only by refreshConnectionHealth. Its 2.5 second timeouts keep each check short, and any
     * exception, including a timeout, counts as unreachable.
     */
    private fun isLocalRuntimeReachable(
        context: Context,
        address: String
    ): Boolean {

        var connection:
                HttpURLConnection? =
            null

        return try {

            // Returns false before opening anything when there is no Wi-Fi network; the finally
            // block then sees a null connection and skips disconnect.
            val wifiNetwork =
                getWifiNetwork(
                    context
                )
                    ?: return false

            connection =
                wifiNetwork.openConnection(
                    URL(
                        "${buildLocalBaseUrl(
                            address
                        )}/api/runtime-status"
                    )
                ) as HttpURLConnection

            connection.requestMethod =
                "GET"

            connection.connectTimeout =
                2_500

            connection.readTimeout =
                2_500

            // Redirects are not followed, so a 3xx answer counts as unreachable instead of being
            // followed to another host.
            connection.instanceFollowRedirects =
                false

            val responseCode =
                connection.responseCode

            responseCode == HttpURLConnection.HTTP_OK

        } catch (
            _: Exception
        ) {
            false

        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Runs discovery on every call, ignoring the saved address, and saves an address only for a
     * LOCAL result that has answered a probe. It never updates activeConnectionType, so the cached
     * mode stays as it was.
     */
    suspend fun rediscoverLocalSign(
        context: Context
    ): SignConnection = withContext(
        Dispatchers.IO
    ) {

        val discoveredAddress =

            discoverSign()

        // When discovery finds nothing, a reachable setup address still yields a SETUP connection.
        if (discoveredAddress == null) {

            if (
                isSetupReachable(
                    context
                )
            ) {

                return@withContext SignConnection(
                    type = ConnectionType.SETUP,
                    baseUrl = SETUP_BASE_URL,
                    displayAddress = SETUP_ADDRESS
                )
            }

            throw Exception(
                "NHL LED Sign could not be found on this network."
            )
        }

        if (
            discoveredAddress ==
            SETUP_ADDRESS
        ) {

            if (
                !isSetupReachable(
                    context
                )
            ) {

                throw Exception(
                    "NHL LED Sign setup network was found but could not be reached."
                )
            }

            return@withContext SignConnection(
                type = ConnectionType.SETUP,
                baseUrl = SETUP_BASE_URL,
                displayAddress = SETUP_ADDRESS
            )
        }

        // The discovered address is probed before it is saved, so an address that does not answer
        // is never persisted.
        if (
            !isSignReachable(
                discoveredAddress
            )
        ) {

            throw Exception(
                "NHL LED Sign was discovered but could not be reached."
            )
        }

        val baseUrl =

            buildLocalBaseUrl(
                discoveredAddress
            )

        savePiAddress(
            context = context,
            address = discoveredAddress
        )

        return@withContext SignConnection(
            type = ConnectionType.LOCAL,
            baseUrl = baseUrl,
            displayAddress = discoveredAddress
        )
    }
    /**
     * Probes only the setup address; it never touches the cached mode or the saved address.
     */
    suspend fun getSetupConnection(
        context: Context
    ): SignConnection = withContext(Dispatchers.IO) {

        val reachable =
            isSetupReachable(context)

        if (!reachable) {

            throw Exception(
                "Setup sign not found. " +
                        "Make sure your phone is connected to a Wi-Fi " +
                        "network beginning with \"NHL-Sign-Setup-\" and try again."
            )
        }

        return@withContext SignConnection(
            type = ConnectionType.SETUP,
            baseUrl = SETUP_BASE_URL,
            displayAddress = SETUP_ADDRESS
        )
    }
    /**
     * getString already returns the default when the key is missing; the elvis covers a stored
     * null.
     */
    fun getSavedPiAddress(context: Context): String {

        val preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        return preferences.getString(
            PI_ADDRESS_KEY,
            DEFAULT_PI_ADDRESS
        ) ?: DEFAULT_PI_ADDRESS
    }

    /**
     * Tries the saved address first, then discovery. A discovered address is persisted only after
     * it answers /api/status, so a failed discovery leaves the saved value untouched.
     */
    private fun resolveLocalAddress(
        context: Context
    ): String? {

        val savedAddress = getSavedPiAddress(context)

        if (isSignReachable(savedAddress)) {
            return savedAddress
        }

        val discoveredAddress = discoverSign() ?: return null

        if (!isSignReachable(discoveredAddress)) {
            return null
        }

        savePiAddress(context, discoveredAddress)

        return discoveredAddress
    }

    private fun savePiAddress(
        context: Context,
        address: String
    ) {

        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        ).edit().putString(
            PI_ADDRESS_KEY,
            address
        ).apply()
    }

    /**
     * Always plain HTTP on HTTP_PORT; the address is inserted as given, so a host name works the
     * same as a numeric address.
     */
    private fun buildLocalBaseUrl(
        address: String
    ): String {
        return "http://$address:$HTTP_PORT"
    }

    /**
     * Uses the default network route rather than the Wi-Fi binding, with 5 second timeouts; any
     * exception counts as unreachable.
     */
    private fun isSignReachable(
        address: String
    ): Boolean {

        val base = buildLocalBaseUrl(address)

        val connection = URL(
            "$base/api/status"
        ).openConnection() as HttpURLConnection

        return try {

            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            connection.responseCode == HttpURLConnection.HTTP_OK

        } catch (_: Exception) {
            false

        } finally {
            connection.disconnect()
        }
    }

    /**
     * Goes through openHttpConnection, which binds to Wi-Fi because the host is the setup address;
     * with no Wi-Fi it throws, and the catch returns false. The 1.2 second timeouts keep this
     * probe short, since it runs inside resolution.
     */
    private fun isSetupReachable(
        context: Context
    ): Boolean {

        val url = URL(
            "$SETUP_BASE_URL/api/status"
        )

        var connection: HttpURLConnection? = null

        return try {

            connection = openHttpConnection(
                context = context,
                url = url
            )

            connection.requestMethod = "GET"
            connection.connectTimeout = 1_200
            connection.readTimeout = 1_200
            connection.instanceFollowRedirects = false

            // connect() raises connection failures before the response code is read, and those
            // failures also land in the catch.
            connection.connect()

            connection.responseCode == HttpURLConnection.HTTP_OK

        } catch (_: Exception) {
            false

        } finally {
            connection?.disconnect()
        }
    }
    /**
     * Picks the first network that reports Wi-Fi transport; networks whose capabilities are null
     * are skipped.
     */
    private fun getWifiNetwork(
        context: Context
    ): Network? {

        val connectivityManager =
            context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager

        return connectivityManager
            .allNetworks
            .firstOrNull { network ->

                val capabilities =
                    connectivityManager
                        .getNetworkCapabilities(
                            network
                        )

                capabilities?.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) == true
            }
    }

    /**
     * Binding the setup host to the Wi-Fi Network keeps those requests off whichever network is
     * the default route. Every other host, including local addresses and the gateway, uses the
     * default route, and this function throws only for the setup host when no Wi-Fi exists.
     */
    fun openHttpConnection(
        context: Context,
        url: URL
    ): HttpURLConnection {

        if (url.host == SETUP_ADDRESS) {

            val wifiNetwork =
                getWifiNetwork(context)
                    ?: throw Exception(
                        "The phone is not connected to Wi-Fi."
                    )

            return wifiNetwork
                .openConnection(url)
                    as HttpURLConnection
        }

        return url.openConnection()
                as HttpURLConnection
    }
}
