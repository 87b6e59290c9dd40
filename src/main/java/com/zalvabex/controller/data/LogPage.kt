package com.zalvabex.controller.data

/** A page of controller log entries. */
data class LogPage(
    val logs: List<LogEntry>,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean,
    val totalMatches: Int,
)
