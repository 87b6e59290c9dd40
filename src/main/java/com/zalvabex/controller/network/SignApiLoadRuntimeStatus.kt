/*
 * Checks whether the monitor is running and the LEDs are active, and returns the answer as a
 * RuntimeStatus. It uses short 3-second timeouts, and the finally block disconnects the connection
 * on every path.
 */
package com.zalvabex.controller.network

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadRuntimeStatus(context: Context): RuntimeStatus = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(
        context,
        "/api/runtime-status"
    )

    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 3000
        connection.readTimeout = 3000

        val status = connection.responseCode
        // There is no "ok" flag check here, so any 200 reply is parsed and a missing field reads
        // as false.
        if (status != HttpURLConnection.HTTP_OK) {
            throw Exception("Runtime status returned ${connection.responseCode}")
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)

        return@withContext RuntimeStatus(
            monitorRunning = json.optBoolean("monitor_running", false),
            ledsActive = json.optBoolean("leds_active", false),
        )
    } finally {
        connection.disconnect()
    }
}
