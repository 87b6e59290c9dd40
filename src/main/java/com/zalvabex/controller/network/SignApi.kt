/*
 * Sends settings and manual-control commands to the sign's HTTP API and turns the JSON replies
 * into app state objects. Each suspend call moves to Dispatchers.IO and gets a connection for its
 * path from ConnectionManager. It then sets POST with 5-second connect and read timeouts, writes
 * any JSON body, reads the reply, and disconnects in a finally block. The two manual-control calls
 * pass the reply through readManualApiResponse, which rejects bad statuses and replies that are
 * not ok, before parseManualControlState maps it. Failures surface as plain Exceptions whose
 * message comes from the server when it gives one.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.EffectSetting
import kotlinx.coroutines.Dispatchers
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SignApi {

    /**
     * Posts {"effects":[{"slot","effect","duration"},...]} in the list's order, and an empty list
     * sends an empty array. It returns nothing on status 200 and throws on any other status.
     */
    suspend fun setVictoryEffects(
        context: Context,
        effects: List<EffectSetting>
    ) {
        withContext(Dispatchers.IO) {
            val connection = ConnectionManager.openApiConnection(
                context,
                "/api/settings/victory"
            )

            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // doOutput must be true before outputStream is requested, or opening the stream
                // for the body fails.
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )

                val effectsArray = JSONArray()

                effects.forEach {
                    val obj = JSONObject()
                    obj.put("slot", it.slot)
                    obj.put("effect", it.effect)
                    obj.put("duration", it.duration)
                    effectsArray.put(obj)
                }

                val body = JSONObject()
                body.put("effects", effectsArray)

                // use closes the stream, so the body is complete before the status is read.
                connection.outputStream.use { output ->
                    output.write(
                        body.toString().toByteArray(Charsets.UTF_8)
                    )
                }

                // Here the whole error body becomes the message, without looking for an "error"
                // field. With no error stream the message is e.g. "Victory effects update failed:
                // 500".
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    val error = connection.errorStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }

                    throw Exception(
                        error ?: "Victory effects update failed: " + connection.responseCode
                    )
                }
            } finally {
                // Runs on success and on a throw, so the connection is released either way.
                connection.disconnect()
            }
        }
    }

    /**
     * Returns the state the sign reports after accepting {"duration_mode": durationMode}.
     */
    suspend fun startManualControl(
        context: Context,
        durationMode: String
    ): ManualControlState {
        return withContext(Dispatchers.IO) {
            val connection = ConnectionManager.openApiConnection(
                context,
                "/api/manual-control/start"
            )

            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )

                val body = JSONObject()
                body.put("duration_mode", durationMode)

                connection.outputStream.use { output ->
                    output.write(
                        body.toString().toByteArray(Charsets.UTF_8)
                    )
                }

                // Throws on a non-200 status or an "ok" that is not true, so parsing only sees
                // accepted replies.
                val response = readManualApiResponse(
                    connection,
                    "Starting Manual Control"
                )

                parseManualControlState(response)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sends a POST with no body, so doOutput is left unset and no stream is written.
     */
    suspend fun stopManualControl(
        context: Context
    ): ManualControlState {
        return withContext(Dispatchers.IO) {
            val connection = ConnectionManager.openApiConnection(
                context,
                "/api/manual-control/stop"
            )

            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val response = readManualApiResponse(
                    connection,
                    "Stopping Manual Control"
                )

                parseManualControlState(response)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * A status other than 200 throws the error body's "error" text, or "<action> failed: <code>";
     * a body whose "ok" is not true throws its "error". Otherwise the body is returned.
     */
    internal fun readManualApiResponse(connection: HttpURLConnection, action: String): JSONObject {
        // Reading the status sends the request if it has not gone out yet, which is how
        // stopManualControl's bodiless request gets sent.
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON error body makes JSONObject throw. The catch turns that into
            // "", so the fallback is used, e.g. "Stopping Manual Control failed: 503".
            val error = try {
                JSONObject(errorText.orEmpty()).optString("error")
            } catch (_: Exception) {
                ""
            }
            throw Exception(error.ifBlank { "$action failed: $code" })
        }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // A reply with no "ok" key counts as not ok.
        if (!json.optBoolean("ok", false)) {
            throw Exception(json.optString("error", "$action failed"))
        }
        return json
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so each nullable field becomes null
     * in both cases. A missing "active" reads as false.
     */
    internal fun parseManualControlState(json: JSONObject): ManualControlState {
        return ManualControlState(
            active = json.optBoolean("active", false),
            startedAt = if (json.isNull("started_at")) null else json.getDouble("started_at"),
            expiresAt = if (json.isNull("expires_at")) null else json.getDouble("expires_at"),
            durationMode = if (json.isNull("duration_mode")) null else json.getString("duration_mode"),
            remainingSeconds = if (json.isNull("remaining_seconds")) null else json.getInt("remaining_seconds")
        )
    }

    /** Fields the sign leaves out keep ManualOutputState's defaults. */
    internal fun parseManualOutputState(json: JSONObject): ManualOutputState {
        // Missing "type" gives "", missing "brightness" gives 0, and a missing or null "color"
        // gives null.
        val state = ManualOutputState(
            type = json.optString("type", ""),
            color = if (json.isNull("color")) null else json.getString("color"),
            brightness = json.optInt("brightness", 0)
        )
        // Each opt call falls back to the value state already holds, so an absent key keeps that
        // default. "effect_name" instead becomes null when absent.
        return state.copy(
            effectName = if (json.isNull("effect_name")) null else json.getString("effect_name"),
            colorMode = json.optString("color_mode", state.colorMode),
            color1 = json.optString("color_1", state.color1),
            color2 = json.optString("color_2", state.color2),
            speed = json.optInt("speed", state.speed)
        )
    }
}
