/*
 * Builds DPoP proof JWTs signed by a device key, computes that key's thumbprint, and converts DER
 * ECDSA signatures to the raw form. create and thumbprint both validate the signer's public JWK
 * first, and create requires signP1363 to return the 64-byte r||s form that derToP1363 produces.
 */
package dev.garletia.sandbox.device

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

object DeviceProof {
    fun thumbprint(signer: DeviceSigner): String {
        val key = signer.publicJwk()
        validateJwk(key)
        // Only the required members are hashed, listed in lexicographic order, so the thumbprint
        // depends only on the two coordinates.
        val canonical = linkedMapOf(
            "crv" to "P-256",
            "kty" to "EC",
            "x" to key.getValue("x"),
            "y" to key.getValue("y"),
        )
        return sha(SafeJson.encode(canonical))
    }

    private fun validateJwk(key: Map<String, String>) {
        require(
            key.keys == setOf("kty", "crv", "x", "y") &&
                key["kty"] == "EC" &&
                key["crv"] == "P-256",
        )
        listOf("x", "y").forEach { name ->
            val value = key.getValue(name)
            // 43 base64url characters carry 258 bits, which decode to exactly 32 bytes, one P-256
            // coordinate.
            require(
                Regex("[A-Za-z0-9_-]{43}").matches(value) &&
                    Base64.getUrlDecoder().decode(value).size == 32,
            )
        }
    }

    fun create(
        signer: DeviceSigner,
        method: String,
        url: String,
        now: Long,
        accessToken: String? = null,
    ): String {
        require(method in setOf("GET", "POST") && now >= 0)
        val key = signer.publicJwk()
        validateJwk(key)
        val header = b64(
            SafeJson.encode(
                linkedMapOf(
                    "typ" to "dpop+jwt",
                    "alg" to "ES256",
                    "jwk" to key,
                ),
            ).toByteArray(Charsets.UTF_8),
        )
        // iat is in seconds because now is taken as milliseconds, so now = 1999 gives 1.
        val claims = linkedMapOf<String, Any?>(
            "jti" to UUID.randomUUID().toString(),
            "htm" to method,
            "htu" to url,
            "iat" to now / 1000,
        )
        // ath is the hash of the access token and is added only when a token is bound to the
        // request.
        accessToken?.let { claims["ath"] = sha(it) }
        val payload = b64(SafeJson.encode(claims).toByteArray(Charsets.UTF_8))
        val signingInput = "$header.$payload"
        val signature = signer.signP1363(signingInput.toByteArray(Charsets.US_ASCII))
        require(signature.size == 64)
        return "$signingInput.${b64(signature)}"
    }

    // Converts a DER-encoded ECDSA signature into the 64-byte r||s form.
    fun derToP1363(der: ByteArray): ByteArray {
        var offset = 0

        fun next(): Int {
            require(offset < der.size)
            return der[offset++].toInt() and 0xFF
        }

        fun readInteger(): ByteArray {
            require(next() == 0x02)
            val length = next()
            require(length in 1..33 && offset + length <= der.size)
            val value = der.copyOfRange(offset, offset + length)
            offset += length
            // Rejects negative integers and non-minimal encodings, so a leading zero byte is
            // allowed only before a byte with its high bit set.
            require((value[0].toInt() and 0x80) == 0)
            require(length <= 1 || value[0].toInt() != 0 || (value[1].toInt() and 0x80) != 0)
            val stripped = if (value[0].toInt() == 0) value.drop(1).toByteArray() else value
            require(stripped.size <= 32)
            // A 33-byte value 00 8F ... strips to 32 bytes, and a 31-byte value gets one zero byte
            // prepended.
            return ByteArray(32 - stripped.size) + stripped
        }

        require(next() == 0x30)
        val length = next()
        // Only short-form DER lengths are accepted, and the sequence must cover the rest of the
        // input exactly.
        require(length < 128 && length == der.size - 2)
        val result = readInteger() + readInteger()
        require(offset == der.size)
        return result
    }
}

/*
 * Shared helpers for unpadded base64url encoding and a base64url SHA-256 digest of a string's
 * UTF-8 bytes.
 */
fun b64(v: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(v)

fun sha(v: String): String = b64(
    MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)),
)
