/*
 * Fetches the team list with a GET on /api/teams, off the main thread, and turns the response's
 * "teams" array into NHLTeam objects in the order the server sends them.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.NHLTeam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

suspend fun SignApi.loadTeams(
    context: Context
): List<NHLTeam> = withContext(Dispatchers.IO) {
    val connection = ConnectionManager.openApiConnection(
        context,
        "/api/teams"
    )
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Reading responseCode sends the request and waits for the reply. Any status other than
        // 200 throws with the code, and the body is never read.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("Server returned ${connection.responseCode}")
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        val teamsJson = json.getJSONArray("teams")
        // getInt and getString throw if a field is missing or has the wrong type, so one bad entry
        // fails the whole call instead of being skipped. An empty array gives an empty list.
        buildList {
            for (i in 0 until teamsJson.length()) {
                val teamItem = teamsJson.getJSONObject(i)
                add(
                    NHLTeam(
                        id = teamItem.getInt("id"),
                        name = teamItem.getString("name"),
                        abbreviation = teamItem.getString("abbreviation")
                    )
                )
            }
        }
    } finally {
        connection.disconnect()
    }
}
