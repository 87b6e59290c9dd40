package com.zalvabex.controller.data

/** One controller log line. */
data class LogEntry(
    val timestamp: String,
    val source: String,
    val message: String,
    val warning: Boolean,
    val raw: String,
)
