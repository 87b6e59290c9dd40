/*
 * Holds one scheduled game as an immutable value; ids, teams, date, time and timezone are always
 * required, while names, logos, scores, venue and start times may be null.
 */
package com.zalvabex.controller.data

data class ScheduleGame(
    val gameId: Long,
    val season: Int,
    val gameType: Int,
    val state: String,
    val scheduleState: String?,
    val homeTeam: String,
    val awayTeam: String,
    val homeName: String?,
    val awayName: String?,
    val homeLogo: String?,
    val awayLogo: String?,
    val homeScore: Int?,
    val awayScore: Int?,
    val venue: String?,
    val startTimeUtc: String?,
    val startTime: String?,
    val gameDate: String,
    val gameTime: String,
    val timezone: String
)
