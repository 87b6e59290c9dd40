/*
 * Holds one snapshot of a sign's status as an immutable value: the configured team, the monitor,
 * lights, LED and skip flags, and a game's teams, schedule, scores, clock and team styling.
 */
package com.zalvabex.controller.data

/**
 * Only the team name and abbreviation, the monitor flag and the five game strings must be passed;
 * every other field defaults to false or null, so a status can be built without live score or
 * clock data.
 */
data class SignStatus(
    val teamName: String,
    val teamAbbreviation: String,
    val monitorRunning: Boolean,
    val lightsOff: Boolean = false,
    val ledsActive: Boolean = false,
    val skipNextGame: Boolean = false,
    val homeTeam: String,
    val awayTeam: String,
    val gameDate: String,
    val gameTime: String,
    val gameState: String,
    val gameId: Long? = null,
    val homeName: String? = null,
    val awayName: String? = null,
    val homeLogo: String? = null,
    val awayLogo: String? = null,
    val homeScore: Int? = null,
    val awayScore: Int? = null,
    val period: Int? = null,
    val periodLabel: String? = null,
    val periodType: String? = null,
    val timeRemaining: String? = null,
    val secondsRemaining: Int? = null,
    val clockRunning: Boolean = false,
    val intermission: Boolean = false,
    val teamPrimaryColor: String? = null,
    val teamAccentColor: String? = null,
    val teamBackgroundColor: String? = null,
    val teamTextColor: String? = null,
    val teamLogo: String? = null,
    val conference: String? = null,
    val division: String? = null
)
