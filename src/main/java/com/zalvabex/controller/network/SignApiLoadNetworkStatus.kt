/*
 * Fetches Wi-Fi status over HTTP on the IO dispatcher and maps the JSON reply into a
 * NetworkStatus, with an optional WifiNetwork. The request, read and parse all run inside one try
 * block, so the connection is disconnected whether parsing succeeds or throws.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.NetworkStatus
import com.zalvabex.controller.data.WifiNetwork
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadNetworkStatus(context: Context): NetworkStatus = withContext(Dispatchers.IO) {
    val baseUrl = ConnectionManager.getBaseUrl(context)
    val url = URL("$baseUrl/api/network/status")

    val connection = ConnectionManager.openHttpConnection(
        context,
        url
    )

    try {
        // The method and timeouts are set before responseCode is read, because reading
        // responseCode sends the request.
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 10000

        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            // A non-200 reply throws with the server's error body when there is one. A 404 with no
            // error stream gives "Network status request failed: 404".
            val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }
            throw Exception(errorText ?: "Network status request failed: ${connection.responseCode}")
        }

        val responseText = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(responseText)
        // A missing "ok" field counts as failure, so even a 200 reply throws unless the body sets
        // ok to true.
        if (!json.optBoolean("ok", false)) {
            throw Exception(json.optString("error", "Unable to load network status"))
        }

        val networkJson = json.optJSONObject("network")
        // When "network" is absent or is not an object, network stays null. Missing fields inside
        // it fall back to empty strings, 0 and false.
        val network = networkJson?.let {
            WifiNetwork(
                ssid = it.optString("ssid", ""),
                signal = it.optInt("signal", 0),
                security = it.optString("security", ""),
                connected = it.optBoolean("connected", false)
            )
        }

        return@withContext NetworkStatus(
            interfaceName = json.optString("interface", "wlan0"),
            connected = json.optBoolean("connected", false),
            network = network
        )
    } finally {
        connection.disconnect()
    }
}
