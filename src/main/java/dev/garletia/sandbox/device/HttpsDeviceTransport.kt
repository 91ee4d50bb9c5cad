package dev.garletia.sandbox.device

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.Authenticator
import java.net.CookieHandler
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.text.Charsets

/**
 * Concrete network owner for application code. This class fixes the origin,
 * refuses redirects and ambient cookie/authentication handlers, and caps the
 * JSON response size.
 */
class HttpsDeviceTransport private constructor(
    origin: String,
    private val fixtureSocketFactory: SSLSocketFactory?,
) : DeviceTransport {
    /**
     * With no fixture socket factory, connections keep the platform's default TLS trust.
     */
    constructor(origin: String) : this(origin, null)

    // Normalized origin that every request path is appended to.
    val canonicalOrigin: String = DeviceEndpoint.origin(origin)

    /**
     * Fixture entry for a loopback origin that trusts exactly one self-signed CA.
     * The socket factory is set per connection; the default SSLContext is untouched.
     */
    companion object {
        fun isolatedLoopbackFixture(origin: String, caPem: ByteArray): HttpsDeviceTransport {
            // The return value is unused; the call serves only for whatever checks
            // DeviceEndpoint.origin applies.
            DeviceEndpoint.origin(origin)
            require(URI(origin).host == "127.0.0.1") { "FIXTURE_LOOPBACK_ONLY" }
            // Empty input or input over 16,384 bytes fails with IllegalArgumentException.
            require(caPem.size in 1..16_384)
            val anchors = CertificateFactory.getInstance("X.509")
                .generateCertificates(ByteArrayInputStream(caPem))
            require(anchors.size == 1)
            val ca = anchors.first() as X509Certificate
            ca.checkValidity()
            // A non-negative basicConstraints means the CA flag is set; equal subject and issuer,
            // plus the verify against its own key, confirm it is self-signed.
            require(ca.basicConstraints >= 0 && ca.subjectX500Principal == ca.issuerX500Principal)
            ca.verify(ca.publicKey)
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // load(null, null) starts an empty keystore, so this CA becomes the only trust
                // anchor.
                load(null, null)
                setCertificateEntry("demo-explicit-fixture-ca", ca)
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(store) }
            val context = SSLContext.getInstance("TLS").apply {
                // Null key managers mean no client certificate is offered.
                init(null, trust.trustManagers, SecureRandom())
            }
            return HttpsDeviceTransport(origin, context.socketFactory)
        }
    }

    override fun send(request: DeviceRequest): DeviceResponse {
        DeviceEndpoint.validate(request)
        // Refuse to run when process-wide cookie or authentication handlers are installed.
        check(CookieHandler.getDefault() == null && Authenticator.getDefault() == null) {
            "AMBIENT_AUTH_DENIED"
        }
        // A new connection is opened for each call; the path is appended verbatim to the canonical
        // origin.
        val connection = (URI(canonicalOrigin + request.path).toURL().openConnection() as HttpsURLConnection)
        try {
            fixtureSocketFactory?.let { connection.sslSocketFactory = it }
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.requestMethod = request.method
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // Headers have already been checked by DeviceEndpoint.validate.
            for ((name, value) in request.headers) connection.setRequestProperty(name, value)
            request.body?.toByteArray(Charsets.UTF_8)?.let { bytes ->
                connection.doOutput = true
                // Because this is set after the caller headers, it overrides any caller
                // Content-Type; a null body sends neither output nor this header.
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            // With redirects disabled, a 3xx reaches this point and is rejected rather than
            // followed.
            if (status in 300..399) throw IllegalArgumentException("REDIRECT_DENIED")
            // "application/json; charset=utf-8" becomes "application/json"; the comparison is
            // case-sensitive.
            val mediaType = connection.contentType?.substringBefore(';')?.trim()
            if (mediaType != "application/json") throw IllegalArgumentException("JSON_REQUIRED")
            // contentLengthLong is -1 when the length is unknown, so this check passes and the
            // read loop enforces the limit.
            if (connection.contentLengthLong > 65_536) throw IllegalArgumentException("RESPONSE_LIMIT")
            // Error statuses read errorStream, so a 4xx or 5xx JSON body is returned with its
            // status rather than thrown.
            val stream = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?: throw IllegalStateException("EMPTY_RESPONSE")
            val bytes = stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Reads at most one byte past the limit so oversize bodies are detected.
                while (output.size() <= 65_536) {
                    // Example: once 65,536 bytes are held, only min(4096, 1) = 1 byte is
                    // requested; if it arrives, the size becomes 65,537 and the loop stops.
                    val count = input.read(buffer, 0, minOf(buffer.size, 65_537 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            if (bytes.size > 65_536) throw IllegalArgumentException("RESPONSE_LIMIT")
            // REPORT makes malformed bytes throw instead of being replaced silently.
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            return DeviceResponse(status, SafeJson.parse(text))
        } finally {
            // The connection is disconnected on success and on every thrown failure.
            connection.disconnect()
        }
    }
}
