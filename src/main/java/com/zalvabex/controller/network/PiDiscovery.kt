/*
 * Finds a sign on the local network over UDP by broadcasting one request to port 50505 and reading
 * replies until a three-second deadline. Replies that are not JSON or carry another service tag
 * are skipped, and any failure yields null. discoverSign reduces the result to its address.
 */
package com.zalvabex.controller.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

import org.json.JSONObject

private const val DISCOVERY_PORT = 50505
private const val DISCOVERY_TIMEOUT_MS = 3000L
private const val MAX_DISCOVERY_PACKET_SIZE = 2048
private const val SIGN_SERVICE_NAME = "nhl-led-sign"

fun discoverSign(): String? {
    return discoverSignDetails()?.address
}

// Broadcasts a discovery request and returns the first sign that answers before the timeout.
fun discoverSignDetails(): DiscoveredSign? {
    val socket = DatagramSocket()

    try {
        socket.use {
            it.broadcast = true

            val message = "NHL_LED_SIGN_DISCOVERY_V1".toByteArray()
            // The target defaults to the limited broadcast address but can be overridden through
            // the sign.discoveryAddress system property.
            val packet = DatagramPacket(
                message,
                message.size,
                InetAddress.getByName(System.getProperty("sign.discoveryAddress", "255.255.255.255")),
                DISCOVERY_PORT
            )

            it.send(packet)

            val endTime = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS

            while (System.currentTimeMillis() < endTime) {
                // The timeout is recomputed from the time left on each pass and kept at 1 ms or
                // more, because 0 would make receive wait forever.
                val remainingMs = (endTime - System.currentTimeMillis()).coerceAtLeast(1L)
                it.soTimeout = remainingMs.toInt()

                val buffer = ByteArray(MAX_DISCOVERY_PACKET_SIZE)
                val responsePacket = DatagramPacket(buffer, buffer.size)

                try {
                    it.receive(responsePacket)

                    val text = String(responsePacket.data, 0, responsePacket.length)
                    val json = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        // A malformed reply only skips to the next receive and does not end the
                        // search.
                        continue
                    }

                    val service = json.optString("service", "")
                    if (service != SIGN_SERVICE_NAME) {
                        continue
                    }

                    // A null host address aborts the whole search instead of waiting for another
                    // reply.
                    return DiscoveredSign(
                        address = responsePacket.address.hostAddress ?: return null,
                        service = service,
                        hostname = json.optString("hostname", "").ifBlank { null },
                        name = json.optString("name", "").ifBlank { null }
                    )
                } catch (_: SocketTimeoutException) {
                    // A timeout means the deadline passed with no matching reply, so the search
                    // ends.
                    return null
                }
            }
        }
    } catch (_: Exception) {
        return null
    }

    return null
}
