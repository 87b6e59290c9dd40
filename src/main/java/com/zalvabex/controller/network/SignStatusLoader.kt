/*
 * Fetches the sign's live status with a GET to /api/status on the IO dispatcher and maps the JSON
 * into a SignStatus. Like the settings loader, it sets 5000 ms timeouts, accepts only status 200,
 * and disconnects in a finally block. The team and monitor objects are required, but next_game is
 * optional. When next_game is absent, every game field falls back to an empty string, "NONE",
 * false or null.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.SignStatus
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch current status from the sign.
 */
internal suspend fun loadSignStatus(context: Context): SignStatus = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(context, "/api/status")

    try {
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
        }

        // Reading responseCode is what sends the request, so the method and timeouts above have to
        // be set first.
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)

            // The team name, the abbreviation and monitor.running are read with get calls, so the
            // load throws if any of them is missing.
            val team = json.getJSONObject("team")
            val monitor = json.getJSONObject("monitor")
            // optJSONObject returns null when next_game is absent or is not an object, and then
            // every nextGame?. chain below yields its fallback.
            val nextGame = json.optJSONObject("next_game")

            // Numeric game fields check both has and isNull, so an absent key or a JSON null
            // becomes a Kotlin null rather than 0; for example "home_score": null gives homeScore
            // null. Text fields go through takeIf isNotBlank, so a blank value becomes null, and a
            // blank state becomes "NONE". The team colors are null only when the colors object
            // itself is missing.
            SignStatus(
                teamName = team.getString("name"),
                teamAbbreviation = team.getString("abbreviation"),
                monitorRunning = monitor.getBoolean("running"),
                lightsOff = json.optBoolean("lights_off", false),
                ledsActive = json.optBoolean("leds_active", false),
                skipNextGame = json.optBoolean("skip_next_game", false),
                homeTeam = nextGame?.optString("home") ?: "",
                awayTeam = nextGame?.optString("away") ?: "",
                gameDate = nextGame?.optString("date") ?: "",
                gameTime = nextGame?.optString("time") ?: "",
                gameState = nextGame?.optString("state")?.takeIf { it.isNotBlank() } ?: "NONE",
                gameId = nextGame?.takeIf { it.has("game_id") && !it.isNull("game_id") }?.getLong("game_id"),
                homeName = nextGame?.optString("home_name")?.takeIf { it.isNotBlank() },
                awayName = nextGame?.optString("away_name")?.takeIf { it.isNotBlank() },
                homeLogo = nextGame?.optString("home_logo")?.takeIf { it.isNotBlank() },
                awayLogo = nextGame?.optString("away_logo")?.takeIf { it.isNotBlank() },
                homeScore = nextGame?.takeIf { it.has("home_score") && !it.isNull("home_score") }?.getInt("home_score"),
                awayScore = nextGame?.takeIf { it.has("away_score") && !it.isNull("away_score") }?.getInt("away_score"),
                intermission = nextGame?.optBoolean("intermission", false) ?: false,
                period = nextGame?.takeIf { it.has("period") && !it.isNull("period") }?.getInt("period"),
                periodLabel = nextGame?.optString("period_label")?.takeIf { it.isNotBlank() },
                periodType = nextGame?.optString("period_type")?.takeIf { it.isNotBlank() },
                timeRemaining = nextGame?.optString("time_remaining")?.takeIf { it.isNotBlank() },
                secondsRemaining = nextGame?.takeIf { it.has("seconds_remaining") && !it.isNull("seconds_remaining") }?.getInt("seconds_remaining"),
                clockRunning = nextGame?.optBoolean("clock_running", false) ?: false,
                teamPrimaryColor = team.optJSONObject("colors")?.optString("primary"),
                teamAccentColor = team.optJSONObject("colors")?.optString("accent"),
                teamBackgroundColor = team.optJSONObject("colors")?.optString("background"),
                teamTextColor = team.optJSONObject("colors")?.optString("text"),
                teamLogo = team.optString("logo", null),
                conference = team.optString("conference", null),
                division = team.optString("division", null)
            )
        } else {
            // Any status other than 200 throws an Exception carrying the code. The finally block
            // still disconnects.
            throw Exception("Server returned $responseCode")
        }
    } finally {
        // Runs whether the status was parsed or an exception was thrown.
        connection.disconnect()
    }
}
