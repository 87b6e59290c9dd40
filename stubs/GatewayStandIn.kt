// Stand-in for the sign's remote gateway: exchanges the sign's pairing tokens for app tokens, and passes
// /api/* requests that carry "Authorization: Bearer <app token>" on to the sign it fronts, on loopback.
package com.zalvabex.controller.stubs

import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.util.UUID
import org.json.JSONObject

class GatewayStandIn(val baseUrl: String, private val sign: SignStandIn) {
    val appTokens = mutableSetOf<String>()
    private var http: HttpServer? = null

    fun start() {
        val uri = URI(baseUrl)
        http = serve(uri.host, uri.port, ::route)
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun route(r: Request): Reply {
        if (r.method == "POST" && r.path == "/gateway/pair") return pair(r.json())
        if (!r.path.startsWith("/api/")) return fail(404, "Not found: ${r.method} ${r.path}")
        val token = r.headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (token == null || token !in appTokens) return fail(401, "Unauthorized")
        // The method, path, query and body go to the sign as they came; its answer comes back as it is.
        return sign.handle(r) ?: fail(502, "The sign is offline.")
    }

    private fun pair(body: JSONObject): Reply {
        if (!sign.consumePairingToken(body.optString("device_id"), body.optString("pairing_token"))) {
            return fail(403, "Pairing token is unknown, used or not for this device.")
        }
        val appToken = UUID.randomUUID().toString()
        appTokens += appToken
        return ok("app_token" to appToken)
    }
}
