/*
 * Carries schedule games, whether NHL data was available, and an optional warning.
 */
package com.zalvabex.controller.network

import com.zalvabex.controller.data.ScheduleGame

data class ScheduleResult(
    val games: List<ScheduleGame>,
    val nhlDataAvailable: Boolean,
    val warning: String?
)
