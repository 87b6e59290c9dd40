/*
 * Holds whether a Wi-Fi connect succeeded, the network, and the prior connection.
 */
package com.zalvabex.controller.data

data class WifiConnectResult(
    val connected: Boolean,
    val network: WifiNetwork?,
    val previousConnection: String?
)
