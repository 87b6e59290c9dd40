/*
 * Sends the given EffectSetting list as one JSON POST to /api/settings/background and returns
 * nothing. Success means only an HTTP 200: the body of a successful reply is never read, so
 * nothing the server says back is checked.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.EffectSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

suspend fun SignApi.setBackgroundEffects(
    context: Context,
    effects: List<EffectSetting>
): Unit = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(
        context,
        "/api/settings/background"
    )

    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val effectsArray = JSONArray()
        // Each setting becomes one {"slot","effect","duration"} object in list order. Two settings
        // give a two-element array, and an empty list sends {"effects":[]}.
        effects.forEach { effect ->
            val effectObject = JSONObject()
            effectObject.put("slot", effect.slot)
            effectObject.put("effect", effect.effect)
            effectObject.put("duration", effect.duration)
            effectsArray.put(effectObject)
        }

        val payload = JSONObject()
        payload.put("effects", effectsArray)

        connection.outputStream.use { stream ->
            stream.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        // The output stream is already closed here. Asking for the status sends the request and
        // blocks until the reply or the 5-second read timeout.
        val responseCode = connection.responseCode

        // A non-200 reply throws with the server's error body when there is one, otherwise with
        // the status code.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            val errorResponse = connection.errorStream
                ?.bufferedReader()
                ?.use { it.readText() }

            throw Exception(
                errorResponse ?: "Background effects update failed: ${connection.responseCode}"
            )
        }
    } finally {
        // Runs after both success and any exception, so the connection is released on every path.
        connection.disconnect()
    }
}
