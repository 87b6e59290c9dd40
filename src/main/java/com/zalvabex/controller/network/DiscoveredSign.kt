/*
 * Holds one discovery reply: sender address, service tag, and optional hostname and name.
 */
package com.zalvabex.controller.network

data class DiscoveredSign(
    val address: String,
    val service: String,
    val hostname: String?,
    val name: String?
)
