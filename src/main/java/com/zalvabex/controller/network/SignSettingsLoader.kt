/*
 * Fetches the sign's settings over HTTP and turns the JSON body into a SignSettings, switching to
 * the IO dispatcher for the network and parsing work. The connection from ConnectionManager is set
 * up for a GET with 5000 ms timeouts, checked for status 200, read in full and parsed, and the
 * finally block disconnects whether parsing succeeds or throws. Top-level objects and arrays are
 * read with get calls, so a missing section fails the whole load. Fields inside them are read with
 * opt calls and fall back to defaults. The three effect lists are parsed by the same loop,
 * differing only in their default unit.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.EffectSetting
import com.zalvabex.controller.data.SignSettings
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch current sign settings (mode, delay, colors, effects).
 */
internal suspend fun loadSettings(context: Context): SignSettings = withContext(Dispatchers.IO) {
    // The connection is opened before the try, so if opening throws there is no connection for the
    // finally block to disconnect.
    val connection = ConnectionManager.openApiConnection(context, "/api/settings")

    try {
        // These settings must be applied before responseCode is read, because reading it sends the
        // request.
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
        }

        // Any status other than 200 throws a plain Exception carrying the code, including other
        // 2xx codes such as 204.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("Settings returned ${connection.responseCode}")
        }

        // The whole body is read into memory as one string, and use closes the reader even if
        // reading fails.
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)

        // Each getJSONObject here throws JSONException when the key is missing or is not an
        // object, so a partial payload fails instead of falling back to defaults.
        val delay = json.getJSONObject("delay")
        val colors = json.getJSONObject("colors")
        val pregame = json.getJSONObject("pregame")
        val preCountdownJson = pregame.getJSONObject("countdown")
        val postCountdownJson = pregame.getJSONObject("post_countdown")

        // Background effects default to a unit of minutes, while goal and victory effects default
        // to seconds; for example {"effect":"pulse"} becomes slot 0, duration "0", unit "minutes".
        val backgroundArray = json.getJSONArray("background_effects")
        val backgroundEffects = mutableListOf<EffectSetting>()
        for (i in 0 until backgroundArray.length()) {
            val effect = backgroundArray.getJSONObject(i)
            backgroundEffects.add(
                EffectSetting(
                    slot = effect.optInt("slot"),
                    effect = effect.optString("effect", "off"),
                    duration = effect.optString("duration", "0"),
                    unit = effect.optString("unit", "minutes")
                )
            )
        }

        // Same parsing as the background list, but a missing unit becomes "seconds".
        val goalArray = json.getJSONArray("goal_effects")
        val goalEffects = mutableListOf<EffectSetting>()
        for (i in 0 until goalArray.length()) {
            val effect = goalArray.getJSONObject(i)
            goalEffects.add(
                EffectSetting(
                    slot = effect.optInt("slot"),
                    effect = effect.optString("effect", "off"),
                    duration = effect.optString("duration", "0"),
                    unit = effect.optString("unit", "seconds")
                )
            )
        }

        val penaltyJson = json.getJSONObject("penalty")
        val powerPlayJson = json.getJSONObject("power_play")

        // Same parsing as the goal list, again defaulting the unit to "seconds".
        val victoryArray = json.getJSONArray("victory_effects")
        val victoryEffects = mutableListOf<EffectSetting>()
        for (i in 0 until victoryArray.length()) {
            val effect = victoryArray.getJSONObject(i)
            victoryEffects.add(
                EffectSetting(
                    slot = effect.optInt("slot"),
                    effect = effect.optString("effect", "off"),
                    duration = effect.optString("duration", "0"),
                    unit = effect.optString("unit", "seconds")
                )
            )
        }

        // Colors default to empty strings, and delaySeconds falls back to 10.0 when the field is
        // missing or not numeric. The pregame countdown defaults to effect "default", duration
        // "10" and unit "minutes", whereas every other single effect defaults to "off", "0" and
        // "seconds".
        SignSettings(
            delayMode = delay.optString("mode", "preset"),
            delaySeconds = delay.optDouble("seconds", 10.0),
            timezone = json.optString("timezone", "US/Central"),
            customPrimary = colors.optString("custom_primary", ""),
            customSecondary = colors.optString("custom_secondary", ""),
            teamPrimary = colors.optString("team_primary", ""),
            teamSecondary = colors.optString("team_secondary", ""),
            effectivePrimary = colors.optString("effective_primary", ""),
            effectiveSecondary = colors.optString("effective_secondary", ""),
            pregameCountdown = EffectSetting(
                effect = preCountdownJson.optString("effect", "default"),
                duration = preCountdownJson.optString("duration", "10"),
                unit = preCountdownJson.optString("unit", "minutes")
            ),
            postCountdown = EffectSetting(
                effect = postCountdownJson.optString("effect", "off"),
                duration = postCountdownJson.optString("duration", "0"),
                unit = postCountdownJson.optString("unit", "seconds")
            ),
            backgroundEffects = backgroundEffects,
            goalEffects = goalEffects,
            penalty = EffectSetting(
                effect = penaltyJson.optString("effect", "off"),
                duration = penaltyJson.optString("duration", "0"),
                unit = penaltyJson.optString("unit", "seconds")
            ),
            powerPlay = EffectSetting(
                effect = powerPlayJson.optString("effect", "off"),
                duration = powerPlayJson.optString("duration", "0"),
                unit = powerPlayJson.optString("unit", "seconds")
            ),
            victoryEffects = victoryEffects
        )
    } finally {
        // Runs after a successful parse and after any exception thrown above.
        connection.disconnect()
    }
}
