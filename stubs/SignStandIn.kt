// Stand-in for the LED sign: its HTTP API on port 5000 and its UDP discovery responder on 50505, on a
// loopback address, computing every answer from an in-memory state (default: sign-state.json).
package com.zalvabex.controller.stubs

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONObject.NULL

private const val SIGN_PORT = 5000
private val DURATION_MODES = mapOf("15_minutes" to 900, "1_hour" to 3600, "until_stopped" to null)

/** The sign at [address]; as the [setup] (hotspot) sign it gives no answer to a Wi-Fi join. */
class SignStandIn(val address: String, val state: JSONObject, private val setup: Boolean = false) {
    private val pairingTokens = mutableSetOf<String>()
    private var http: HttpServer? = null
    private var udp: DatagramSocket? = null
    private var discoveryThread: Thread? = null

    fun start(discovery: Boolean) {
        http = serve(address, SIGN_PORT) { synchronized(state) { route(it) } }
        if (discovery) startDiscovery()
    }

    fun stop() {
        http?.stop(0)
        udp?.close()
        // A closed socket keeps its port until the thread blocked in receive has left it.
        discoveryThread?.join()
        http = null
        udp = null
        discoveryThread = null
    }

    /** The answer to [r], or null while the sign is stopped. */
    fun handle(r: Request): Reply? = if (http == null) null else synchronized(state) { route(r) }

    fun consumePairingToken(deviceId: String, token: String): Boolean =
        synchronized(state) { deviceId == state.getString("device_id") && pairingTokens.remove(token) }

    private fun route(r: Request): Reply = when ("${r.method} ${r.path}") {
        "GET /api/status" -> status()
        "GET /api/runtime-status" -> ok("monitor_running" to monitorRunning(), "leds_active" to ledsActive())
        "GET /api/schedule" -> ok(
            "nhl_data_available" to state.optBoolean("nhl_data_available", true),
            "warning" to state.opt("schedule_warning"), "games" to JSONArray(games().map(::gameJson)),
        )
        "GET /api/settings" -> settings()
        "GET /api/teams" -> ok("teams" to state.getJSONArray("teams"))
        "GET /api/logs" -> logs(r)
        "GET /api/manual-control" -> manualReply()
        "POST /api/manual-control/start" -> startManual(r.json().optString("duration_mode"))
        "POST /api/manual-control/stop" -> {
            state.put("manual_control", json("active" to false)).put("manual_output", NULL)
            manualReply()
        }
        "POST /api/manual-control/effect" -> runEffect(r.json())
        "POST /api/settings/background" -> setEffects("background_effects", "minutes", r.json())
        "POST /api/settings/victory" -> setEffects("victory_effects", "seconds", r.json())
        "GET /api/network/status" -> connectedNetwork().let {
            val network = it?.let(::networkJson)
            ok("interface" to wifi().getString("interface"), "connected" to (it != null), "network" to network)
        }
        "GET /api/network/wifi" ->
            ok("interface" to wifi().getString("interface"), "networks" to JSONArray(networks().map(::networkJson)))
        "POST /api/network/connect" -> connect(r.json())
        "POST /api/remote/pairing-token" -> UUID.randomUUID().toString().let {
            pairingTokens += it
            ok("device_id" to state.getString("device_id"), "pairing_token" to it)
        }
        else -> fail(404, "Not found: ${r.method} ${r.path}")
    }

    private fun status(): Reply {
        val team = followedTeam()
        val game = games().firstOrNull { it.getString("state") in setOf("LIVE", "CRIT") }
            ?: games().firstOrNull { it.getString("state") in setOf("PRE", "FUT") }
        return ok(
            "team" to JSONObject(team.toString()).put("logo", "logos/${team.getString("abbreviation")}.svg"),
            "monitor" to json("running" to monitorRunning()), "lights_off" to state.optBoolean("lights_off"),
            "leds_active" to ledsActive(), "skip_next_game" to state.optBoolean("skip_next_game"),
            "next_game" to game?.let(::nextGameJson),
        )
    }

    /** A schedule entry with team names and local date and time. */
    private fun gameJson(game: JSONObject): JSONObject {
        val start = Instant.parse(game.getString("start_time_utc")).atZone(zone())
        val out = JSONObject(game.toString())
        for (side in listOf("home", "away")) {
            val abbreviation = game.getString(side)
            val team = teams().firstOrNull { it.getString("abbreviation") == abbreviation }
            out.put("${side}_name", team?.getString("name") ?: abbreviation)
        }
        for (key in listOf("home_score", "away_score", "venue")) if (!out.has(key)) out.put(key, NULL)
        return out.put("schedule_state", game.optString("schedule_state", "OK"))
            .put("start_time", start.toOffsetDateTime().toString()).put("date", start.toLocalDate().toString())
            .put("time", start.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))).put("timezone", zone().id)
    }

    /** A game under way has period, period_type and seconds_remaining in the state. */
    private fun nextGameJson(game: JSONObject): JSONObject {
        val out = gameJson(game)
        for (key in listOf("period", "period_type", "seconds_remaining")) if (!out.has(key)) out.put(key, NULL)
        val period = game.optInt("period")
        val seconds = game.optInt("seconds_remaining", -1)
        val label = when {
            period == 0 -> NULL
            period > 3 -> game.optString("period_type", "OT")
            else -> listOf("1st", "2nd", "3rd")[period - 1]
        }
        return out.put("period_label", label)
            .put("time_remaining", if (seconds < 0) NULL else "%d:%02d".format(seconds / 60, seconds % 60))
            .put("clock_running", game.optBoolean("clock_running")).put("intermission", game.optBoolean("intermission"))
    }

    private fun settings(): Reply {
        val settings = JSONObject(state.getJSONObject("settings").toString())
        val colors = settings.getJSONObject("colors")
        val team = followedTeam().getJSONObject("colors")
        val custom = colors.optString("mode") == "custom"
        colors.put("team_primary", team.getString("primary")).put("team_secondary", team.getString("accent"))
            .put("effective_primary", if (custom) colors.getString("custom_primary") else team.getString("primary"))
            .put("effective_secondary", if (custom) colors.getString("custom_secondary") else team.getString("accent"))
        return Reply(200, settings.put("ok", true).put("known_effects", state.getJSONArray("known_effects")).toString())
    }

    private fun setEffects(key: String, unit: String, body: JSONObject): Reply {
        val effects = objects(body.getJSONArray("effects"))
        effects.map { it.optString("effect") }.firstOrNull { it !in knownEffects() }
            ?.let { return Reply(400, json("error" to "Unknown effect: $it").toString()) }
        val list = effects.mapIndexed { i, it ->
            val duration = it.optString("duration", "0")
            json("slot" to it.optInt("slot", i + 1), "effect" to it["effect"], "duration" to duration, "unit" to unit)
        }
        state.getJSONObject("settings").put(key, JSONArray(list))
        return ok()
    }

    // history=1 (paging through older lines) is accepted and changes nothing: every line is in memory.
    private fun logs(r: Request): Reply {
        val limit = (r.param("limit")?.toIntOrNull() ?: 100).coerceAtLeast(0)
        val offset = (r.param("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val matches = objects(state.getJSONArray("logs")).map {
            val warning = it.optBoolean("warning")
            val level = if (warning) "WARNING" else "INFO"
            val raw = "${it.getString("timestamp")} - ${it.getString("source")} - $level - ${it.getString("message")}"
            JSONObject(it.toString()).put("warning", warning).put("raw", raw)
        }.filter { it.getString("raw").contains(r.param("search").orEmpty(), ignoreCase = true) }
        val end = (matches.size - offset).coerceAtLeast(0)
        val start = (end - limit).coerceAtLeast(0)
        return ok(
            "logs" to JSONArray(matches.subList(start, end)), "limit" to limit, "offset" to offset,
            "has_more" to (start > 0), "total_matches" to matches.size,
        )
    }

    /** Switched off once its expiry has passed. */
    private fun manualControl(): JSONObject {
        val control = state.getJSONObject("manual_control")
        if (control.optBoolean("active") && now() >= control.optDouble("expires_at", Double.MAX_VALUE)) {
            state.put("manual_control", json("active" to false)).put("manual_output", NULL)
        }
        return state.getJSONObject("manual_control")
    }

    private fun manualReply(): Reply {
        val control = manualControl()
        val expires = control.optDouble("expires_at")
        return ok(
            "active" to control.optBoolean("active"), "started_at" to control.opt("started_at"),
            "expires_at" to control.opt("expires_at"), "duration_mode" to control.opt("duration_mode"),
            "remaining_seconds" to if (expires.isNaN()) null else ceil(expires - now()).toInt(),
        )
    }

    private fun startManual(mode: String): Reply {
        if (mode !in DURATION_MODES) return fail(400, "Unknown duration mode: $mode")
        val now = now()
        val expires = DURATION_MODES[mode]?.let { now + it }
        val control = json("active" to true, "started_at" to now, "expires_at" to expires, "duration_mode" to mode)
        state.put("manual_control", control)
        return manualReply()
    }

    private fun runEffect(body: JSONObject): Reply {
        if (!manualControl().optBoolean("active")) return fail(409, "Manual Control is not active.")
        val name = body.optString("effect_name")
        if (name !in knownEffects()) return fail(400, "Unknown effect: $name")
        val mode = body.optString("color_mode", "custom_colors")
        val color1 = body.optString("color_1", "#00FF00")
        val output = json(
            "type" to "effect", "effect_name" to name, "color_mode" to mode, "color_1" to color1,
            "color_2" to body.optString("color_2", "#FFFFFF"), "speed" to body.optInt("speed", 50).coerceIn(0, 100),
            "color" to if (mode == "team_colors") followedTeam().getJSONObject("colors").get("primary") else color1,
            "brightness" to state.optInt("brightness", 100),
        )
        state.put("manual_output", output)
        return Reply(200, JSONObject(output.toString()).put("ok", true).toString())
    }

    private fun connect(body: JSONObject): Reply {
        val ssid = body.optString("ssid")
        val network = networks().firstOrNull { it.getString("ssid") == ssid }
            ?: return fail(400, "Network not found: $ssid.")
        if (network.optString("password") != body.optString("password")) return fail(400, "Wrong password for $ssid.")
        val previous = connectedNetwork()?.getString("ssid")
        wifi().put("connected", ssid)
        // The setup hotspot goes down as the sign joins the network, so no answer gets out.
        if (setup) return Reply(0, null)
        return ok("connected" to true, "network" to networkJson(network), "previous_connection" to previous)
    }

    private fun startDiscovery() {
        val socket = DatagramSocket(InetSocketAddress(address, 50505))
        udp = socket
        discoveryThread = thread(isDaemon = true, name = "sign-discovery-$address") {
            val buffer = ByteArray(512)
            while (!socket.isClosed) runCatching {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                if (String(packet.data, 0, packet.length).trim() == "NHL_LED_SIGN_DISCOVERY_V1") {
                    val name = state.opt("name")
                    val bytes = json("service" to "nhl-led-sign", "hostname" to state.opt("hostname"), "name" to name)
                        .toString().toByteArray()
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                }
            }
        }
    }

    private fun now() = Instant.now().toEpochMilli() / 1000.0
    private fun zone() = ZoneId.of(state.getJSONObject("settings").optString("timezone", "UTC"))
    private fun monitorRunning() = state.optBoolean("monitor_running")
    private fun ledsActive() = state.optBoolean("leds_active") || manualControl().optBoolean("active")
    private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }
    private fun teams() = objects(state.getJSONArray("teams"))
    private fun followedTeam() = teams().first { it.getInt("id") == state.getInt("team_id") }
    private fun games() = objects(state.getJSONArray("schedule")).sortedBy { it.getString("start_time_utc") }
    private fun knownEffects() = state.getJSONArray("known_effects").let { a -> List(a.length()) { a.getString(it) } }
    private fun wifi() = state.getJSONObject("wifi")
    private fun networks() = objects(wifi().getJSONArray("networks"))
    private fun connectedNetwork() = networks().firstOrNull { it.getString("ssid") == wifi().optString("connected") }
    private fun networkJson(network: JSONObject) = json(
        "ssid" to network.getString("ssid"), "signal" to network.optInt("signal"),
        "security" to network.optString("security"), "connected" to (network == connectedNetwork()),
    )
}
