/*
 * Snapshot of manual control: active flag, start and expiry times, mode, remaining seconds.
 */
package com.zalvabex.controller.network

data class ManualControlState(
    val active: Boolean,
    val startedAt: Double?,
    val expiresAt: Double?,
    val durationMode: String?,
    val remainingSeconds: Int?
)
