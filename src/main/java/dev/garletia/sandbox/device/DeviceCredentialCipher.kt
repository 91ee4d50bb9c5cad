/*
 * Seals and opens short credential strings with AES-GCM, using the context string as additional
 * authenticated data, so a value sealed under one context fails to open under another. seal and
 * open share one byte layout and version byte, and both reject empty or over-8192-byte plaintexts.
 */
package dev.garletia.sandbox.device

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DeviceCredentialCipher(
    private val key: SecretKey,
    private val context: String,
) {
    init {
        require(context.length in 1..512)
    }

    // Layout: version byte, 12-byte IV, then ciphertext with GCM tag.
    fun seal(value: String): ByteArray {
        val plaintext = value.toByteArray(Charsets.UTF_8)
        require(plaintext.size in 1..8192)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(context.toByteArray(Charsets.UTF_8))
        // The provider generates the IV during init, so it must be read from the cipher; open
        // reads exactly 12 bytes from offsets 1 to 12.
        require(cipher.iv.size == 12)
        return byteArrayOf(VERSION) + cipher.iv + cipher.doFinal(plaintext)
    }

    fun open(value: ByteArray): String {
        // The bounds follow the layout: 1 version byte, 12 IV bytes, a 16-byte tag and 1 plaintext
        // byte give 30, and 8192 plaintext bytes give 8221.
        require(value.size in 30..8221 && value[0] == VERSION)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, value.copyOfRange(1, 13)))
        cipher.updateAAD(context.toByteArray(Charsets.UTF_8))
        val result = cipher.doFinal(value.copyOfRange(13, value.size))
        require(result.size in 1..8192)
        val decoder = Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return decoder.decode(ByteBuffer.wrap(result)).toString()
    }

    override fun toString(): String = "DeviceCredentialCipher(redacted)"

    private companion object {
        const val VERSION = 1.toByte()
    }
}
