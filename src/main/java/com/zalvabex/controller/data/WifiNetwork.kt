/*
 * Describes one Wi-Fi network by SSID, signal, security label and connected flag.
 */
package com.zalvabex.controller.data

data class WifiNetwork(
    val ssid: String,
    val signal: Int,
    val security: String,
    val connected: Boolean
)
