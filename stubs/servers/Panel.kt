// Stand-in for the device and licence panel (https://painel.example; the same panel under panel.example,
// portal.example and media-host.example), the vendor's sign-in and licence service, for tests and runs only.
// license/status ALWAYS refuses with 403, the explicit denial the app knows (it clears any lease). The other routes
// (POST /api/v1/<route> or /index.php?api_route=<route>) keep device registrations, code bindings, heartbeats and
// recovery requests in memory, seeded from data/panel.json (codes, accounts, lists assigned to a virtual MAC).
package servers

import org.json.JSONArray
import org.json.JSONObject

object Panel {
    val HOSTS = setOf("painel.example", "panel.example", "portal.example", "media-host.example")
    private val seed = dataJson("panel.json")
    private val codes = seed.getJSONArray("codes").objects().associateBy { normalize(it.getString("code")) }
    private val accounts = seed.getJSONArray("accounts").objects().associateBy { it.getString("email").lowercase() }
    private val identityPattern = Regex("ORB-[A-F0-9]{8}(?:-[A-F0-9]{4}){3}-[A-F0-9]{12}")

    /** device_id → {virtual_mac, provision_token}. */
    private val devices = Table("panel.devices")
    /** virtual_mac → {code, username, password}: the list assigned to that device. */
    private val bindings = Table("panel.bindings") { map ->
        seed.getJSONArray("assignments").objects().forEach { map[it.getString("virtual_mac")] = it.toString() }
    }
    /** "heartbeat:<device>" and "recovery:<device>" → the last one received. */
    val events = Table("panel.events")
    private val attempts = Table("panel.attempts")

    fun handle(call: Call) {
        val route = if (call.path == "/index.php") call.query["api_route"].orEmpty() else call.path.removePrefix("/api/v1/")
        if (call.method != "POST") return call.json(405, error("method_not_allowed"))
        val body = call.json
        val (status, answer) = when (route) {
            "license/status" -> 403 to error("license_denied").put("active", false)
            "code/resolve" -> resolve(body)
            "device/announce-mobile" -> announce(body)
            "device/code-bind" -> bind(body)
            "device/rebind-code" -> rebindCode(body)
            "device/link-status" -> linkStatus(body)
            "device/provision", "device/customer-playlists", "device/confirm" -> assigned(route, body)
            "device/rebind-account" -> rebindAccount(body)
            "device/recovery/request" -> recovery(body)
            "device/migrate" -> migrate(body)
            "playback/heartbeat" -> heartbeat(body)
            else -> 404 to error("not_found")
        }
        call.json(status, answer)
    }

    fun macFor(id: String) = "02:" + sha256("orbita-virtual-mac-v1:$id".toByteArray()).take(10).chunked(2).joinToString(":").uppercase()

    /** A well-formed device id with the virtual MAC derived from it (and a provision token, when asked). */
    fun validIdentity(body: JSONObject, token: Boolean = true) = identityPattern.matches(body.optString("device_id")) &&
        body.optString("virtual_mac") == macFor(body.optString("device_id")) &&
        (!token || Regex("[a-f0-9]{64}").matches(body.optString("provision_token")))

    private fun normalize(code: String) = code.trim().uppercase().replace(Regex("[\\s-]"), "")

    private fun ok() = JSONObject().put("ok", true)

    private fun registered(body: JSONObject) =
        devices[body.optString("device_id")]?.optString("provision_token") == body.optString("provision_token")

    private fun source(code: JSONObject?): JSONObject? = when (code?.optString("type")) {
        "xc" -> code.optString("server_url").takeIf { it.startsWith("http") }?.let { JSONObject().put("type", "xc").put("server_url", it) }
        "m3u" -> code.optString("playlist_template").takeIf { it.startsWith("http") }?.let { JSONObject().put("type", "m3u").put("playlist_template", it) }
        else -> null
    }

    private fun activeCode(value: String) = codes[normalize(value)]?.takeIf { it.optBoolean("active", true) }

    private fun resolve(body: JSONObject): Pair<Int, JSONObject> {
        val device = body.optString("device_id")
        if (!validIdentity(body, token = false)) return 403 to error("device_identifier_mismatch")
        if (attempts.tooMany(device)) return 429 to error("too_many_attempts")
        val code = activeCode(body.optString("code"))
        if (code == null) { attempts.tooMany(device, failed = true); return 404 to error("code_not_found") }
        return source(code)?.let { 200 to it.put("ok", true) } ?: (422 to error("invalid_source"))
    }

    private fun announce(body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body)) return 400 to error("invalid_request")
        val known = devices[body.getString("device_id")]
        // A new token for a device whose MAC holds a list needs proof (rebind-code, rebind-account or recovery).
        if (known != null && known.optString("provision_token") != body.getString("provision_token") && bindings[body.getString("virtual_mac")] != null) {
            return 409 to error("device_requires_recovery")
        }
        register(body)
        return 200 to ok().put("registered", true)
    }

    private fun register(body: JSONObject) {
        devices[body.getString("device_id")] = JSONObject().put("virtual_mac", body.getString("virtual_mac"))
            .put("provision_token", body.getString("provision_token")).put("at", System.currentTimeMillis())
    }

    private fun bind(body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body) || !registered(body)) return 403 to error("device_not_authorized")
        val device = body.getString("device_id")
        if (attempts.tooMany(device)) return 429 to error("too_many_attempts")
        val code = activeCode(body.optString("code"))
        if (code == null) { attempts.tooMany(device, failed = true); return 404 to error("code_not_found") }
        val user = body.optString("username").trim()
        if (user.isEmpty() || body.optString("password").isEmpty()) return 400 to error("invalid_request")
        val mac = body.getString("virtual_mac")
        val current = bindings[mac]
        if (current != null && (normalize(current.getString("code")) != normalize(code.getString("code")) || current.getString("username") != user)) {
            return 409 to error("assignment_conflict")
        }
        bindings[mac] = JSONObject().put("code", code.getString("code")).put("username", user).put("password", body.getString("password"))
        return 200 to ok().put("playlist_state", "linked")
    }

    /** A reinstalled app proves it owns the MAC's list with the same code, user and password; its new token is kept. */
    private fun rebindCode(body: JSONObject): Pair<Int, JSONObject> {
        val current = bindings[body.optString("virtual_mac")]
        val proven = validIdentity(body) && current != null && normalize(current.getString("code")) == normalize(body.optString("code")) &&
            current.getString("username") == body.optString("username").trim() && current.getString("password") == body.optString("password")
        if (!proven) return 403 to error("device_not_authorized")
        register(body)
        return 200 to ok()
    }

    private fun linkStatus(body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body) || !registered(body)) return 403 to error("device_not_authorized")
        val binding = bindings[body.getString("virtual_mac")]
        val state = when {
            binding == null -> "unassigned"
            activeCode(binding.getString("code")) == null -> "blocked"
            source(codes[normalize(binding.getString("code"))]) == null -> "source_unavailable"
            else -> "linked"
        }
        return 200 to ok().put("playlist_state", state)
    }

    /** device/provision and device/customer-playlists give the list assigned to the MAC; device/confirm records its import. */
    private fun assigned(route: String, body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body) || !registered(body)) return 403 to error("device_not_authorized")
        val mac = body.getString("virtual_mac")
        val binding = bindings[mac] ?: return 404 to error("playlist_not_assigned")
        val playlist = source(activeCode(binding.getString("code"))) ?: return 403 to error("playlist_blocked")
        playlist.put("code", binding.getString("code")).put("username", binding.getString("username")).put("password", binding.getString("password"))
        return when (route) {
            "device/provision" -> 200 to ok().put("playlist", playlist)
            "device/customer-playlists" -> 200 to ok().put("playlists", JSONArray().put(playlist))
            else -> {
                bindings[mac] = binding.put("confirmed_at", System.currentTimeMillis())
                200 to ok().put("playlist_state", "linked")
            }
        }
    }

    private fun rebindAccount(body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body)) return 400 to error("invalid_request")
        if (attempts.tooMany(body.getString("device_id"))) return 429 to error("too_many_attempts")
        val account = accounts[body.optString("email").lowercase()]?.takeIf { it.getString("password") == body.optString("password") }
        val binding = bindings[body.getString("virtual_mac")]
        val owned = account != null && binding != null &&
            account.getJSONArray("codes").let { codes -> (0 until codes.length()).any { normalize(codes.getString(it)) == normalize(binding.getString("code")) } }
        if (!owned) { attempts.tooMany(body.getString("device_id"), failed = true); return 403 to error("no_playlist_for_device") }
        register(body)
        return 200 to ok()
    }

    private fun recovery(body: JSONObject): Pair<Int, JSONObject> {
        if (!validIdentity(body) || !Regex("[0-9]{8}").matches(body.optString("recovery_code"))) return 400 to error("invalid_request")
        events["recovery:" + body.getString("device_id")] = body.put("at", System.currentTimeMillis())
        return 200 to ok().put("status", "pending")
    }

    private fun migrate(body: JSONObject): Pair<Int, JSONObject> {
        val old = JSONObject().put("device_id", body.optString("old_device_id")).put("virtual_mac", body.optString("old_virtual_mac"))
        if (!validIdentity(old, token = false) || !validIdentity(body, token = false)) return 403 to error("device_identifier_mismatch")
        val known = devices[old.getString("device_id")] ?: return 200 to ok().put("migrated", false)
        if (known.optString("provision_token") != body.optString("old_provision_token")) return 403 to error("device_not_authorized")
        devices.remove(old.getString("device_id"))
        devices[body.getString("device_id")] = known.put("virtual_mac", body.getString("virtual_mac"))
        bindings[old.getString("virtual_mac")]?.let { bindings[body.getString("virtual_mac")] = it; bindings.remove(old.getString("virtual_mac")) }
        return 200 to ok().put("migrated", true)
    }

    private fun heartbeat(body: JSONObject): Pair<Int, JSONObject> {
        if (!registered(body)) return 403 to error("device_not_authorized")
        events["heartbeat:" + body.getString("device_id")] = body.put("at", System.currentTimeMillis())
        return 200 to ok()
    }
}
