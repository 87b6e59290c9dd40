/*
 * Plain value pairing a team's numeric id with name and abbreviation.
 */
package com.zalvabex.controller.data

data class NHLTeam(
    val id: Int,
    val name: String,
    val abbreviation: String,
)
