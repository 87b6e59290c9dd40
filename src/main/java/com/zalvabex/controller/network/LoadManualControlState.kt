/*
 * Reads the manual-control status with a GET on the IO dispatcher, leaving response checking and
 * parsing to SignApi, and always disconnects in the finally block.
 */
package com.zalvabex.controller.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadManualControlState(context: Context): ManualControlState = withContext(Dispatchers.IO) {
    val conn = ConnectionManager.openApiConnection(context, "/api/manual-control")

    try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        SignApi.parseManualControlState(SignApi.readManualApiResponse(conn, "Manual Control status"))
    } finally {
        conn.disconnect()
    }
}
