/*
 * Loads the game schedule from the API and turns each entry of the "games" array into a
 * ScheduleGame. The games are wrapped in a ScheduleResult together with a data-availability flag
 * and an optional warning. The work runs on the IO dispatcher, and the finally block disconnects
 * the connection whether parsing finishes or throws.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.ScheduleGame
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun loadScheduleResult(context: Context): ScheduleResult = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(
        context,
        "/api/schedule"
    )

    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 10000

        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            // Non-200 replies throw without reading the error body, for example "Schedule request
            // failed: 500".
            throw Exception("Schedule request failed: ${connection.responseCode}")
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)

        if (!json.optBoolean("ok", false)) {
            throw Exception(json.optString("error", "Unable to load schedule"))
        }

        // A missing availability flag defaults to true, so only an explicit false marks the data
        // as unavailable.
        val nhlAvailable = json.optBoolean("nhl_data_available", true)
        // optString returns "" for a missing key and the text "null" for a JSON null. Both become
        // a Kotlin null here and in each optional game field below.
        val warning = json.optString("warning").takeIf { it.isNotBlank() && it != "null" }
        // getJSONArray throws if "games" is missing or is not an array, so such a reply fails the
        // whole load instead of giving an empty list.
        val gamesJson: JSONArray = json.getJSONArray("games")
        val games = mutableListOf<ScheduleGame>()

        for (i in 0 until gamesJson.length()) {
            // game_id, season and game_type use getters that throw when the key is absent, so one
            // bad entry fails the whole load. The score fields check isNull first, so a missing or
            // null score becomes null instead of 0.
            val obj = gamesJson.getJSONObject(i)
            games.add(
                ScheduleGame(
                    gameId = obj.getLong("game_id"),
                    season = obj.getInt("season"),
                    gameType = obj.getInt("game_type"),
                    state = obj.optString("state"),
                    scheduleState = obj.optString("schedule_state").takeIf { it.isNotBlank() && it != "null" },
                    homeTeam = obj.optString("home"),
                    awayTeam = obj.optString("away"),
                    homeName = obj.optString("home_name").takeIf { it.isNotBlank() && it != "null" },
                    awayName = obj.optString("away_name").takeIf { it.isNotBlank() && it != "null" },
                    homeLogo = obj.optString("home_logo").takeIf { it.isNotBlank() && it != "null" },
                    awayLogo = obj.optString("away_logo").takeIf { it.isNotBlank() && it != "null" },
                    homeScore = if (obj.isNull("home_score")) null else obj.getInt("home_score"),
                    awayScore = if (obj.isNull("away_score")) null else obj.getInt("away_score"),
                    venue = obj.optString("venue").takeIf { it.isNotBlank() && it != "null" },
                    startTimeUtc = obj.optString("start_time_utc").takeIf { it.isNotBlank() && it != "null" },
                    startTime = obj.optString("start_time").takeIf { it.isNotBlank() && it != "null" },
                    gameDate = obj.optString("date"),
                    gameTime = obj.optString("time"),
                    timezone = obj.optString("timezone")
                )
            )
        }

        return@withContext ScheduleResult(
            games = games,
            nhlDataAvailable = nhlAvailable,
            warning = warning
        )
    } finally {
        connection.disconnect()
    }
}
