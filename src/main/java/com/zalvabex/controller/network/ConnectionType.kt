/*
 * Names three fixed connection kinds: LOCAL, REMOTE and SETUP, with no other values.
 */
package com.zalvabex.controller.network

enum class ConnectionType {
    LOCAL,
    REMOTE,
    SETUP
}
