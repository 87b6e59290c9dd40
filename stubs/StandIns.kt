// Starts and stops the stand-ins for the sign, the sign in setup-hotspot mode and its remote gateway, on
// loopback addresses, and points the app at them. Not part of the app.
package com.zalvabex.controller.stubs

import android.content.Context
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

object StandIns {
    // Holds a stop action in the system properties, so a start in another Robolectric sandbox (class loader)
    // still stops what this one left running.
    private const val RUNNING_KEY = "sign.standins.stop"

    val signAddress: String get() = System.getProperty("sign.discoveryAddress", "127.0.0.2")
    var sign: SignStandIn? = null
        private set
    var setupSign: SignStandIn? = null
        private set
    var gateway: GatewayStandIn? = null
        private set

    fun defaultState(): JSONObject =
        JSONObject(File(System.getProperty("sign.state") ?: "stubs/sign-state.json").readText())

    @Synchronized
    fun start(state: JSONObject = defaultState(), setup: Boolean = false, gateway: Boolean = true): SignStandIn {
        stop()
        System.getProperties()[RUNNING_KEY] = Runnable { stop() }
        val main = SignStandIn(signAddress, state).also { sign = it }
        main.start(discovery = true)
        if (setup) {
            val address = System.getProperty("sign.setupAddress", "127.0.0.3")
            setupSign = SignStandIn(address, JSONObject(state.toString()), setup = true)
            setupSign?.start(discovery = false)
        }
        if (gateway) {
            this.gateway = GatewayStandIn(System.getProperty("sign.remoteBaseUrl", "http://127.0.0.4:5000"), main)
            this.gateway?.start()
        }
        return main
    }

    @Synchronized
    fun stop() {
        (System.getProperties().remove(RUNNING_KEY) as? Runnable)?.run()
        gateway?.stop()
        setupSign?.stop()
        sign?.stop()
        gateway = null
        setupSign = null
        sign = null
    }

    fun pointAppAt(context: Context, address: String = signAddress) {
        context.getSharedPreferences("nhl_led_sign_preferences", Context.MODE_PRIVATE)
            .edit().putString("pi_address", address).commit()
    }
}

class Request(val method: String, val path: String, val query: String?, val headers: Headers, val body: String) {
    fun param(name: String): String? = query?.split("&")
        ?.map { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") } }
        ?.firstOrNull { it[0] == name }?.getOrElse(1) { "" }

    fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
}

/** A status and a body; a null body closes the exchange without any answer. */
class Reply(val code: Int, val text: String?)

internal fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

internal fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, json("ok" to true, *pairs).toString())

internal fun fail(code: Int, error: String) = Reply(code, json("ok" to false, "error" to error).toString())

/** Serves [handle]; each reply says Connection: close, so no client keeps a socket to a stopped server. */
internal fun serve(address: String, port: Int, handle: (Request) -> Reply): HttpServer =
    HttpServer.create(InetSocketAddress(address, port), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            val reply = try {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                handle(Request(exchange.requestMethod, uri.rawPath, uri.rawQuery, exchange.requestHeaders, body))
            } catch (e: Exception) {
                fail(if (e is JSONException) 400 else 500, e.toString())
            }
            val bytes = reply.text?.toByteArray() ?: return@createContext exchange.close()
            exchange.responseHeaders["Content-Type"] = "application/json"
            exchange.responseHeaders["Connection"] = "close"
            exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
