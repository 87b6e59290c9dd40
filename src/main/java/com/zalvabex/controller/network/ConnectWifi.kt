/*
 * Sends an SSID and password as a JSON POST to the sign's network-connect endpoint on the IO
 * dispatcher and turns the JSON reply into a WifiConnectResult. A status other than 200 or a false
 * "ok" flag raises an Exception carrying the server's error text or a fallback. An IOException
 * after the body is written becomes WifiConnectionTransitionException. The connection is
 * disconnected in the finally block on every path.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.WifiConnectResult
import com.zalvabex.controller.data.WifiNetwork
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun connectWifi(
    context: Context,
    ssid: String,
    password: String
): WifiConnectResult = withContext(Dispatchers.IO) {
    val baseUrl = ConnectionManager.getBaseUrl(context)
    val url = URL("$baseUrl/api/network/connect")
    val conn = ConnectionManager.openHttpConnection(context, url)

    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 5000
        // The 40-second read timeout is eight times the 5-second connect timeout, which leaves
        // room for a slow reply to the connect request.
        conn.readTimeout = 40000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")

        val body = JSONObject().apply {
            put("ssid", ssid)
            put("password", password)
        }.toString()

        // The body is written and the stream closed before responseCode is read. An IOException
        // here is outside the inner try, so it propagates unwrapped.
        conn.outputStream.use { output ->
            output.write(body.toByteArray(Charsets.UTF_8))
            output.flush()
        }

        // Once the request is sent, an I/O failure usually means the sign dropped
        // the current network while switching to the new one.
        try {
            val code = conn.responseCode
            // 2xx bodies come from inputStream and the rest from errorStream, which may be null
            // and then yields "".
            val responseText = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }

            // Only 200 is success. A 204, for example, is read from inputStream but still throws
            // here.
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-blank "error" field becomes the message. An unparseable body, such as an
                // HTML 500 page, falls back to "Wi-Fi connection failed: 500".
                val message = try {
                    val json = JSONObject(responseText)
                    val error = json.optString("error", "")
                    if (error.isBlank()) {
                        "Wi-Fi connection failed: $code"
                    } else {
                        error
                    }
                } catch (e: Exception) {
                    "Wi-Fi connection failed: $code"
                }
                throw Exception(message)
            }

            val json = JSONObject(responseText)

            if (!json.optBoolean("ok", false)) {
                throw Exception(json.optString("error", "Unable to connect to Wi-Fi"))
            }

            val networkJson = json.optJSONObject("network")
            // The network stays null when the object is absent, and missing fields take the
            // defaults shown.
            val network = if (networkJson != null) {
                WifiNetwork(
                    ssid = networkJson.optString("ssid", ""),
                    signal = networkJson.optInt("signal", 0),
                    security = networkJson.optString("security", ""),
                    connected = networkJson.optBoolean("connected", false)
                )
            } else {
                null
            }

            // A JSON null and a blank string both map to Kotlin null.
            val previousConnection = if (json.isNull("previous_connection")) {
                null
            } else {
                json.optString("previous_connection", "").ifBlank { null }
            }

            WifiConnectResult(
                connected = json.optBoolean("connected", false),
                network = network,
                previousConnection = previousConnection
            )
        } catch (error: IOException) {
            // Only IOExceptions from reading the reply are rewrapped here. The Exceptions thrown
            // above are not IOExceptions, so they pass through unchanged.
            throw WifiConnectionTransitionException(
                "The sign may have changed Wi-Fi networks.",
                error
            )
        }
    } finally {
        conn.disconnect()
    }
}
