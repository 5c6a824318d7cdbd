// Stand-in for the optional management panel at the HTTPS address the user types (https://gestao.example, mapped to
// this machine, any path before /api/v1/management/<action>), for tests and runs only: management/pair and
// management/status over the pairing codes in data/management.json; and for the optional sync server on the same
// host (GET and PUT .../orbita-sync/<slot>): one opaque blob per slot, kept behind the Authorization (Bearer) that its
// first writer sent.
package servers

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

object Management {
    private val seed = dataJson("management.json")
    private val loaded = System.currentTimeMillis() / 1000
    private val codes = seed.getJSONArray("pairing_codes").objects().associateBy { it.getString("code").uppercase() }
    /** pairing code → {device_id, device_token}. */
    private val pairings = Table("management.pairings")
    private val attempts = Table("management.attempts")
    /** slot → {authorization, blob}. */
    private val slots = Table("sync.slots")

    fun handle(call: Call) {
        val sync = Regex(".*/orbita-sync/([a-f0-9]{64})").matchEntire(call.path)
        when {
            sync != null -> sync(call, sync.groupValues[1])
            call.method != "POST" -> call.json(405, error("method_not_allowed"))
            call.path.endsWith("/api/v1/management/pair") -> pair(call, call.json)
            call.path.endsWith("/api/v1/management/status") -> status(call, call.json)
            else -> call.json(404, error("not_found"))
        }
    }

    private fun pair(call: Call, body: JSONObject) {
        val device = body.optString("device_id")
        if (attempts.tooMany(device)) return call.json(429, error("too_many_attempts"))
        val code = body.optString("pairing_code").uppercase()
        if (code !in codes || device.isBlank()) { attempts.tooMany(device, failed = true); return call.json(403, error("invalid_code")) }
        if (pairings[code]?.let { it.getString("device_id") != device } == true) return call.json(409, error("already_paired"))
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        pairings[code] = JSONObject().put("device_id", device).put("device_token", token)
        call.json(200, JSONObject().put("ok", true).put("device_token", token))
    }

    private fun status(call: Call, body: JSONObject) {
        val code = pairings.keys().firstOrNull { key ->
            pairings[key]?.let { it.getString("device_id") == body.optString("device_id") && it.getString("device_token") == body.optString("device_token") } == true
        } ?: return call.json(403, error("invalid_token"))
        val client = codes.getValue(code)
        call.json(200, JSONObject().put("ok", true).put("active", client.getBoolean("active")).put("label", client.getString("label"))
            .put("subscription_expires", loaded + client.getLong("days") * 86_400).put("notice", client.optString("notice")))
    }

    private fun sync(call: Call, slot: String) {
        val authorization = call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (authorization.isEmpty()) return call.json(401, error("authorization_required"))
        val stored = slots[slot]
        if (stored != null && stored.getString("authorization") != authorization) return call.json(403, error("forbidden"))
        when (call.method) {
            "GET" -> if (stored == null) call.json(404, error("empty")) else call.send(200, stored.getString("blob").toByteArray(), "text/plain")
            "PUT", "POST" -> {
                val blob = call.body.decodeToString().trim()
                val size = runCatching { Base64.getDecoder().decode(blob).size }.getOrDefault(0)
                if (size !in 29..200_000) return call.json(400, error("invalid_blob"))
                slots[slot] = JSONObject().put("authorization", authorization).put("blob", blob)
                call.json(200, JSONObject().put("ok", true))
            }
            else -> call.json(405, error("method_not_allowed"))
        }
    }
}
