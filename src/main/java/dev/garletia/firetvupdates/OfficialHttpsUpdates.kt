package dev.garletia.firetvupdates

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The update transport: HTTPS with the system's trust. Redirects are not followed, because
 * UpdatePolicy decides every URL; closing the response drops the connection, which also unblocks
 * a read on another thread.
 */
class OfficialHttpsUpdates : UpdateTransport {
    override fun get(url: String): UpdateResponse {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.setRequestProperty("Accept-Encoding", "identity")
            val code = connection.responseCode
            return object : UpdateResponse {
                override val status = code
                override val length = connection.contentLengthLong
                override val contentType: String? = connection.contentType
                override val encoding: String? = connection.contentEncoding
                override val body: InputStream by lazy {
                    if (code < 400) connection.inputStream else connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
                }
                override fun close() = connection.disconnect()
            }
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }
}
