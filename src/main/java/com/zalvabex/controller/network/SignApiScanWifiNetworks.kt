/*
 * Asks the device for a Wi-Fi scan and returns the interface name with the networks found. The URL
 * is built from getBaseUrl and opened through openHttpConnection, not openApiConnection. A call
 * fails in two stages: first on a non-200 status, then on a 200 whose JSON lacks a true "ok". Only
 * after both checks does it parse the networks, so callers get either a full result or an
 * exception.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.WifiNetwork
import com.zalvabex.controller.data.WifiScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun SignApi.scanWifiNetworks(
    context: Context
): WifiScanResult = withContext(Dispatchers.IO) {
    val baseUrl = ConnectionManager.getBaseUrl(context)
    val url = URL("$baseUrl/api/network/wifi")
    val connection = ConnectionManager.openHttpConnection(context, url)

    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        // Allows 20 seconds for the reply, where the other calls here allow 5.
        connection.readTimeout = 20000

        val responseCode = connection.responseCode

        if (responseCode != HttpURLConnection.HTTP_OK) {
            // errorStream can be null, for example when the error reply has no body. The message
            // then falls back to the status code.
            val errorResponse = connection.errorStream
                ?.bufferedReader()
                ?.use { it.readText() }

            throw Exception(
                errorResponse ?: "Wi-Fi scan request failed: ${connection.responseCode}"
            )
        }

        val response = connection.inputStream
            .bufferedReader()
            .use { it.readText() }

        val json = JSONObject(response)

        // A missing "ok" counts as false. The server's "error" text, or a default, becomes the
        // exception message.
        if (!json.optBoolean("ok", false)) {
            throw Exception(
                json.optString("error", "Unable to scan Wi-Fi networks")
            )
        }

        // A missing "networks" array or a non-object element throws. Missing fields inside an
        // entry fall back to defaults instead: an entry with no ssid is kept with ssid "", signal
        // 0 and connected false.
        val networksJson = json.getJSONArray("networks")

        val networks = buildList {
            for (index in 0 until networksJson.length()) {
                val networkJson = networksJson.getJSONObject(index)

                add(
                    WifiNetwork(
                        ssid = networkJson.optString("ssid", ""),
                        signal = networkJson.optInt("signal", 0),
                        security = networkJson.optString("security", ""),
                        connected = networkJson.optBoolean("connected", false)
                    )
                )
            }
        }

        // The interface name is "wlan0" when the response omits it.
        WifiScanResult(
            interfaceName = json.optString("interface", "wlan0"),
            networks = networks
        )
    } finally {
        connection.disconnect()
    }
}
