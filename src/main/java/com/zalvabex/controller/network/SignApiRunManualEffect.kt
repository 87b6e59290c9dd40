/*
 * Starts a manual effect by POSTing a JSON body to /api/manual-control/effect on the IO
 * dispatcher. The connection then goes to readManualApiResponse, and its result goes to
 * parseManualOutputState to build the returned state.
 */
package com.zalvabex.controller.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun SignApi.runManualEffect(
    context: Context,
    effectName: String,
    colorMode: String,
    color1: String,
    color2: String,
    speed: Int
): ManualOutputState = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(
        context,
        "/api/manual-control/effect"
    )

    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // getOutputStream throws unless doOutput is set first.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val payload = JSONObject()
        payload.put("effect_name", effectName)
        payload.put("color_mode", colorMode)
        payload.put("color_1", color1)
        payload.put("color_2", color2)
        // Only speed is range-checked: 150 is sent as 100 and -5 as 0. Names and colors go out as
        // given.
        payload.put("speed", speed.coerceIn(0, 100))
        // The body is written and the stream closed before the response is read, because reading
        // the response completes the request.
        connection.outputStream.use { stream ->
            stream.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        val response = readManualApiResponse(
            connection,
            "Starting Manual effect"
        )

        parseManualOutputState(response)
    } finally {
        connection.disconnect()
    }
}
