/*
 * Interface name and connection flag, with an optional WifiNetwork.
 */
package com.zalvabex.controller.data

data class NetworkStatus(
    val interfaceName: String,
    val connected: Boolean,
    val network: WifiNetwork?,
)
