/*
 * Bottom-bar tabs, shown left to right in declaration order, with labels.
 */
package com.zalvabex.controller

internal enum class AppTab(val label: String) {
    HOME("Home"),
    CONTROLS("Controls"),
    SETTINGS("Settings"),
    LOGS("Logs"),
    NETWORK("Network"),
}
