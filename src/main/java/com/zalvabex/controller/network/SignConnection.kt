/*
 * Describes one way to reach the sign: its type, request base URL and shown address.
 */
package com.zalvabex.controller.network

data class SignConnection(
    val type: ConnectionType,
    val baseUrl: String,
    val displayAddress: String
)
