/*
 * Checks outgoing device requests against a fixed allowlist of paths, each tied to one HTTP
 * method. Also checks that a configured server value is a bare HTTPS origin.
 */
package dev.garletia.sandbox.device

import java.net.URI

object DeviceEndpoint {
    val paths = setOf(
        "/v1/device/pairings",
        "/v1/device/token",
        "/v1/device/status",
        "/v1/device/logout",
        "/v1/app/dashboard",
    )

    fun origin(value: String): String {
        val uri = URI(value)
        // The input must already be in canonical ASCII form with an empty path, so a trailing
        // slash or a non-ASCII host is rejected.
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.rawPath.isEmpty() &&
                uri.toASCIIString() == value,
        ) { "HTTPS_ORIGIN_REQUIRED" }
        return value
    }

    fun validate(r: DeviceRequest) {
        require(r.path in paths)
        val expected = if (r.path in setOf("/v1/device/status", "/v1/app/dashboard")) {
            "GET"
        } else {
            "POST"
        }
        require(r.method == expected)
        require(r.headers.keys.all { it in setOf("DPoP", "Authorization", "Accept-Language") })
        val dpop = r.headers["DPoP"]
        require(dpop != null && dpop.length in 1..8192)
        require(r.headers.values.none { value -> value.any { it == '\r' || it == '\n' } })
        // GET requests must have no body, and POST requests must carry one, even if it is empty.
        require((r.method == "GET") == (r.body == null))
        require(r.body?.toByteArray(Charsets.UTF_8)?.size?.let { it <= 8192 } ?: true)
        // Pairing and token requests must not carry an access token.
        require(
            r.path != "/v1/device/pairings" &&
                r.path != "/v1/device/token" ||
                !r.headers.containsKey("Authorization"),
        )
        r.headers["Accept-Language"]?.let {
            require(it in setOf("pt-BR", "pt-PT", "en-US"))
        }
    }
}
