/*
 * Pairs an interface name with the list of Wi-Fi networks found on it.
 */
package com.zalvabex.controller.data

data class WifiScanResult(
    val interfaceName: String,
    val networks: List<WifiNetwork>
)
