/*
 * Exception subtype with a message and an optional cause that defaults to null.
 */
package com.zalvabex.controller.network

class WifiConnectionTransitionException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
