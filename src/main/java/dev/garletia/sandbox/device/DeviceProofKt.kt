/*
 * Shared helpers for unpadded base64url encoding and a base64url SHA-256 digest of a string's
 * UTF-8 bytes.
 */
@file:JvmName("DeviceProofKt")

package dev.garletia.sandbox.device

import java.security.MessageDigest
import java.util.Base64

fun b64(v: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(v)

fun sha(v: String): String = b64(
    MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)),
)
