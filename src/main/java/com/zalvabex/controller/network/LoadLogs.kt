/*
 * Fetches one page of sign log entries with a GET whose query carries the search text, paging and
 * history flag, then builds a LogPage from the JSON reply. A non-200 status or a false "ok" flag
 * throws, and the connection is disconnected in finally.
 */
package com.zalvabex.controller.network

import android.content.Context
import com.zalvabex.controller.data.LogEntry
import com.zalvabex.controller.data.LogPage
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadLogs(
    search: String,
    limit: Int,
    offset: Int,
    history: Boolean,
    context: Context
): LogPage = withContext(Dispatchers.IO) {
    val encodedSearch = URLEncoder.encode(search, "UTF-8")
    // limit and offset are inserted as given, and history is sent as 1 or 0. For example, a search
    // of "wifi error" becomes search=wifi+error.
    val path = "/api/logs?limit=$limit&offset=$offset&history=${if (history) 1 else 0}&search=$encodedSearch"
    val conn = ConnectionManager.openApiConnection(context, path)

    try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        val code = conn.responseCode

        if (code != HttpURLConnection.HTTP_OK) {
            val error = conn.errorStream?.bufferedReader()?.use { it.readText() }
            // The raw error body, not parsed JSON, becomes the message. Only a null errorStream
            // gives the status-code fallback.
            throw Exception(error ?: "Logs request failed: ${conn.responseCode}")
        }

        val responseText = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(responseText)

        if (!json.optBoolean("ok", false)) {
            throw Exception(json.optString("error", "Unable to load logs"))
        }

        // getJSONArray throws if "logs" is missing, unlike the opt calls around it.
        val logs = json.getJSONArray("logs")
        val result = mutableListOf<LogEntry>()

        for (i in 0 until logs.length()) {
            val item = logs.getJSONObject(i)
            result.add(
                LogEntry(
                    timestamp = item.optString("timestamp", ""),
                    source = item.optString("source", ""),
                    message = item.optString("message", ""),
                    warning = item.optBoolean("warning", false),
                    raw = item.optString("raw", "")
                )
            )
        }

        // limit and offset fall back to the requested values. totalMatches defaults to the page
        // size, so three entries give 3.
        LogPage(
            logs = result,
            limit = json.optInt("limit", limit),
            offset = json.optInt("offset", offset),
            hasMore = json.optBoolean("has_more", false),
            totalMatches = json.optInt("total_matches", result.size)
        )
    } finally {
        conn.disconnect()
    }
}
