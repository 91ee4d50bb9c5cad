/*
 * Drives a device through DPoP-bound pairing and session use against one fixed origin, keeping the
 * current tokens and any pairing in progress as shared state guarded by the instance lock.
 * startPairing obtains a user code and records a Pending entry, and pollPairing then asks the
 * token endpoint until receive validates and persists tokens. dashboard and status go through
 * resource, and logout through call, all obtaining an access token via access, which refreshes it
 * once expired. Malformed or uncertain replies during polling or refresh clear the stored tokens
 * rather than keep a possibly stale session.
 */
package dev.garletia.sandbox.device

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DeviceClient(
    origin: String,
    private val signer: DeviceSigner,
    private val transport: DeviceTransport,
    private val store: DeviceSecretStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val base = DeviceEndpoint.origin(origin)
    // Thumbprint of the signing key; persisted tokens must carry the same value to be restored,
    // which ties them to this key.
    private val jkt = DeviceProof.thumbprint(signer)
    private var tokens: Tokens? = null
    // Non-null only between startPairing and the end of pairing.
    private var pending: Pending? = null

    init {
        // The canonical origin used to build proof URLs must match where the transport sends
        // requests, otherwise the URL in each DPoP proof would not match the actual target.
        if (transport is HttpsDeviceTransport) require(transport.canonicalOrigin == base) { "TRANSPORT_ORIGIN_MISMATCH" }
        val raw = store.load()
        // Stored tokens are only restored when bound to the current signing key; anything invalid is discarded.
        if (raw != null) try {
            val b = SafeJson.parse(raw)
            b.exact("device_id", "access", "refresh", "expires", "refresh_expires", "jkt")
            require(text(b, "jkt") == jkt)
            tokens = Tokens(uuid(text(b, "device_id")), secret(text(b, "access"), "gpat_"), secret(text(b, "refresh"), "gprt_"), number(b, "expires"), number(b, "refresh_expires"), jkt)
            // An access expiry later than the refresh expiry is treated as corrupt, matching the
            // min() cap applied in receive.
            require(tokens!!.expires <= tokens!!.refreshExpires)
        } catch (_: Exception) {
            store.clear(); tokens = null
        }
    }

    @Synchronized
    fun startPairing(name: String): PairingDisplay {
        // The name must be 1 to 64 characters and not blank, with no control characters below
        // space and no DEL.
        require(name.isNotBlank() && name.length <= 64 && name.all { it >= ' ' && it != '\u007F' })
        // An existing session blocks pairing, so the caller has to log out first.
        if (tokens != null) throw IllegalArgumentException("LOGOUT_REQUIRED")
        // Any earlier pairing is dropped before the request, so a failure leaves nothing pending.
        pending = null
        val r = call("/v1/device/pairings", mapOf("device_name" to name))
        if (r.status != 200) error(r)
        val b = r.json
        b.exact("pairing_id", "device_code", "user_code", "expires_in", "interval", "server_time_ms")
        uuid(text(b, "pairing_id"))
        // The server must offer exactly a 300 s lifetime and a 5 s interval, and its clock must be
        // within 60 s of the local one.
        require(number(b, "expires_in") == 300L && number(b, "interval") == 5L && abs(number(b, "server_time_ms") - clock()) <= 60000)
        val code = text(b, "user_code")
        require(code.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")))
        // The deadline is measured on the local clock, 300000 ms from now.
        val deadline = clock() + 300000
        // nextPoll is set to now, so the first poll may go out immediately, with a 5000 ms
        // interval.
        pending = Pending(secret(text(b, "device_code"), "gpdc_"), deadline, clock(), 5000)
        return PairingDisplay(code, jkt, deadline)
    }

    @Synchronized
    fun pollPairing(): PairingProgress {
        val p = pending ?: throw DeviceFailure("pairing_required")
        if (clock() >= p.expires) { pending = null; throw DeviceFailure("expired_token") }
        // Rounds the remaining time up to whole seconds: 1200 ms left gives (1200 + 999) / 1000 =
        // 2.
        if (clock() < p.nextPoll) return PairingProgress.Waiting(((p.nextPoll - clock() + 999) / 1000))
        // Advancing nextPoll before sending makes the wait count from when this request started.
        p.nextPoll = clock() + p.interval
        try {
            val r = call("/v1/device/token", mapOf("grant_type" to "urn:ietf:params:oauth:grant-type:device_code", "device_code" to p.deviceCode))
            if (r.status == 200) {
                // On success receive stores the tokens and the pairing ends.
                val t = receive(r); pending = null; return PairingProgress.Paired(t.deviceId)
            }
            // Only authorization_pending (400) and slow_down (429) keep the pairing alive; any
            // other status ends it with the server's error code.
            if (!(r.status == 400 && r.json["error"] == "authorization_pending") && !(r.status == 429 && r.json["error"] == "slow_down")) {
                pending = null; error(r)
            }
            // retry_after is required here and must be 5 to 30 seconds.
            require(r.json.keys.all { it in setOf("error", "retry_after") }); val slow = number(r.json, "retry_after"); require(slow in 5..30)
            // The interval only grows: from 5000 ms, a retry_after of 10 makes it 10000, and a
            // later retry_after of 5 keeps 10000.
            p.interval = max(p.interval, slow * 1000); p.nextPoll = clock() + p.interval
            return PairingProgress.Waiting(p.interval / 1000)
        } catch (e: DeviceFailure) {
            // Server error codes pass through unchanged, without clearing tokens.
            throw e
        } catch (_: Exception) {
            // Any other failure, such as a malformed success body, leaves the outcome unknown, so
            // both the pairing and the stored tokens are dropped.
            pending = null; forget(); throw DeviceFailure("pairing_response_uncertain")
        }
    }

    @Synchronized fun refreshSession() {
        val t = tokens ?: throw DeviceFailure("pairing_required")
        // Past the refresh deadline the session cannot be renewed, so it is wiped.
        if (clock() >= t.refreshExpires) { forget(); throw DeviceFailure("session_expired") }
        try {
            val r = call("/v1/device/token", mapOf("grant_type" to "refresh_token", "refresh_token" to t.refresh))
            // A rejected refresh also clears the session before raising the server's error.
            if (r.status != 200) { forget(); error(r) }
            receive(r)
        } catch (e: DeviceFailure) { throw e } catch (_: Exception) { forget(); throw DeviceFailure("refresh_response_uncertain") }
    }

    @Synchronized fun dashboard(locale: String): OwnDashboard {
        require(locale in setOf("pt-BR", "pt-PT", "en-US"))
        val b = resource("/v1/app/dashboard", locale)
        b.exact("server_time", "country", "locale", "time_zone", "client_status", "activation", "media_delivery_enabled")
        // The dashboard must report media delivery off and echo the requested locale.
        require(b["media_delivery_enabled"] == false && text(b, "country") in setOf("BR", "PT", "US") && text(b, "locale") == locale && text(b, "client_status") in setOf("Ativo", "Pendente", "Bloqueado"))
        // Parsed only to reject a malformed timestamp or zone; the results are discarded.
        Instant.parse(text(b, "server_time")); ZoneId.of(text(b, "time_zone"))
        // A null activation gives a null plan; otherwise it must be a map with exactly these
        // fields.
        val plan = b["activation"]?.let {
            val a = it as? Map<String, Any> ?: throw IllegalStateException("INVALID_ACTIVATION")
            a.exact("kind", "state", "starts_at", "ends_at", "session_limit")
            require(text(a, "kind") in setOf("trial", "paid") && text(a, "state") in setOf("Vigente", "Vencida", "Bloqueada") && number(a, "session_limit") in 1..2)
            val start = Instant.parse(text(a, "starts_at")); val end = Instant.parse(text(a, "ends_at")); require(end > start)
            PlanView(text(a, "kind"), text(a, "state"), text(a, "starts_at"), text(a, "ends_at"), number(a, "session_limit"))
        }
        return OwnDashboard(text(b, "country"), text(b, "locale"), text(b, "time_zone"), text(b, "client_status"), plan)
    }

    @Synchronized fun status(): OwnDeviceStatus {
        val b = resource("/v1/device/status")
        b.exact("device_id", "status", "paired_at_ms", "session_valid_until_ms", "media_delivery_enabled")
        // The reported device must be the one this client holds tokens for.
        require(b["media_delivery_enabled"] == false && text(b, "status") in setOf("paired", "blocked") && uuid(text(b, "device_id")) == tokens?.deviceId)
        return OwnDeviceStatus(text(b, "device_id"), text(b, "status"), number(b, "paired_at_ms"), number(b, "session_valid_until_ms"))
    }

    @Synchronized fun logout() {
        try {
            // Without tokens no request is made; either way, finally clears the pairing and the
            // stored tokens, even when the server call fails.
            if (tokens != null) {
                val r = call("/v1/device/logout", emptyMap(), access())
                if (r.status != 200) error(r)
                r.json.exact("logged_out"); require(r.json["logged_out"] == true)
            }
        } finally {
            pending = null; forget()
        }
    }

    // Keeps tokens out of logs and string formatting.
    override fun toString() = "DeviceClient(credentials redacted)"

    private fun access(): String {
        val t = tokens ?: throw DeviceFailure("pairing_required")
        // An expired access token triggers one refresh, and a failed refresh throws from here.
        if (clock() >= t.expires) refreshSession()
        return tokens?.access ?: throw DeviceFailure("pairing_required")
    }
    private fun resource(path: String, locale: String? = null): Map<String, Any?> {
        val r = call(path, null, access(), locale)
        // 401 or 403 means the session was rejected, so tokens are wiped; other errors keep them.
        if (r.status != 200) { if (r.status == 401 || r.status == 403) forget(); error(r) }
        return r.json
    }
    private fun call(path: String, body: Map<String, Any>? = null, access: String? = null, locale: String? = null): DeviceResponse {
        // Whether a body is present decides the method: null means GET.
        val method = if (body == null) "GET" else "POST"
        // Each request gets a fresh DPoP proof built from the method, the absolute URL, the
        // current time and any access token.
        val headers = linkedMapOf("DPoP" to DeviceProof.create(signer, method, base + path, clock(), access))
        access?.let { headers["Authorization"] = "DPoP $it" }
        locale?.let { headers["Accept-Language"] = it }
        val request = DeviceRequest(method, path, headers, body?.let(SafeJson::encode))
        DeviceEndpoint.validate(request); return transport.send(request)
    }
    // Turns a server error body into a DeviceFailure after validating its shape.
    private fun error(r: DeviceResponse): Nothing {
        require(r.json.keys.all { it == "error" || it == "retry_after" })
        // Only error and retry_after keys are accepted, and the code must be 1 to 64 lowercase
        // letters or underscores.
        val code = text(r.json, "error"); require(code.matches(Regex("[a-z_]{1,64}")))
        throw DeviceFailure(code)
    }
    private fun receive(r: DeviceResponse): Tokens {
        val b = r.json
        b.exact("device_id", "token_type", "access_token", "refresh_token", "expires_in", "refresh_expires_at_ms", "server_time_ms", "scope")
        require(text(b, "token_type") == "DPoP" && text(b, "scope") == "device:read")
        // The access lifetime must be 1 to 600 s, and the server clock must be within 60 s of the
        // local one.
        val seconds = number(b, "expires_in"); require(seconds in 1..600); require(abs(number(b, "server_time_ms") - clock()) <= 60000) { "CLOCK_MISMATCH" }
        // The refresh deadline must lie in the future and at most 7 days (604800000 ms) plus 60 s
        // of skew ahead.
        val refreshUntil = number(b, "refresh_expires_at_ms"); require(refreshUntil > clock() && refreshUntil <= clock() + 604800000 + 60000)
        // Access expiry is capped by the refresh deadline: 600 s granted with refresh ending in
        // 300 s gives expires = now + 300000.
        val t = Tokens(uuid(text(b, "device_id")), secret(text(b, "access_token"), "gpat_"), secret(text(b, "refresh_token"), "gprt_"), min(clock() + 1000 * seconds, refreshUntil), refreshUntil, jkt)
        // Persisted before the tokens are set in memory, in the same shape the init block
        // restores.
        store.save(
            SafeJson.encode(
                linkedMapOf(
                    "device_id" to t.deviceId,
                    "access" to t.access,
                    "refresh" to t.refresh,
                    "expires" to t.expires,
                    "refresh_expires" to t.refreshExpires,
                    "jkt" to jkt,
                ),
            ),
        )
        tokens = t; return t
    }
    private fun forget() { tokens = null; store.clear() }
    // Lowercase UUID with version digit 1 to 8 and variant nibble 8, 9, a or b.
    private fun uuid(v: String): String = v.also { require(it.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))) }
    // The secret must be the prefix followed by exactly 43 URL-safe base64 characters.
    private fun secret(v: String, p: String): String = v.also { require(v.startsWith(p) && v.removePrefix(p).matches(Regex("[A-Za-z0-9_-]{43}"))) }
    // nextPoll and interval are mutable so pollPairing can update them in place.
    private data class Pending(val deviceCode: String, val expires: Long, var nextPoll: Long, var interval: Long)
}
