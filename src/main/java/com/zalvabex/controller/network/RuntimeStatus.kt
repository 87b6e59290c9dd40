package com.zalvabex.controller.network

/**
 * The two flags are independent; neither implies the other.
 */
data class RuntimeStatus(
    val monitorRunning: Boolean,
    val ledsActive: Boolean
)
