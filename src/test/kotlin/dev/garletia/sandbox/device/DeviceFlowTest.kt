/*
 * Tests the device pairing client and its helpers. It runs DeviceClient with
 * IntegratedDeviceSession over real HTTPS against DeviceBackend, or over Script when a test needs
 * exact server answers. It also covers DPoP proofs, DER-to-P1363 signature conversion, origin and
 * request validation, credential encryption with its storage, and the presentation layer's
 * messages, actions and polling bounds. Clients read the time through a lambda over the mutable
 * now, so tests move time by adding to it instead of sleeping. Within a test, the signer and every
 * proof use the one P-256 key generated for that test instance.
 */
package dev.garletia.sandbox.device

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.KeyGenerator

class DeviceFlowTest {
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val signer = object : DeviceSigner {
        // BigInteger.toByteArray gives minimal two's complement, so a coordinate comes out as 33
        // bytes when its top bit is set (a leading 0x00 sign byte), or under 32 when it is small.
        // takeLast(32) drops the sign byte, and the zero padding brings, for example, a 31-byte
        // value back to 32, as JWK x and y need.
        private fun coordinate(value: BigInteger) = b64(value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })
        override fun publicJwk() = (key.public as ECPublicKey).w.let { mapOf("kty" to "EC", "crv" to "P-256", "x" to coordinate(it.affineX), "y" to coordinate(it.affineY)) }
        // The JDK signs in DER, while ES256 in a JWS needs the fixed 64-byte r followed by s,
        // hence the conversion.
        override fun signP1363(input: ByteArray) =
            DeviceProof.derToP1363(Signature.getInstance("SHA256withECDSA").apply { initSign(key.private); update(input) }.sign())
    }
    private var backend: com.sun.net.httpserver.HttpsServer? = null
    private var now = System.currentTimeMillis()
    private val origin = "https://127.0.0.1:56444"

    @After
    fun stop() { backend?.stop(0) }

    /** A transport of the test's own: answers in order and keeps what was sent. */
    private inner class Script(vararg answers: DeviceResponse) : DeviceTransport {
        val sent = mutableListOf<DeviceRequest>()
        private val queue = ArrayDeque(answers.toList())
        /**
         * removeFirst throws on an empty queue, so a request beyond the scripted answers fails the
         * test; a request is recorded only after its answer has been dequeued.
         */
        override fun send(request: DeviceRequest) = queue.removeFirst().also { sent += request }
    }

    /**
     * The 43 characters after each prefix are the length of 32 bytes in unpadded base64url, the
     * shape DeviceBackend issues. serverTime lets a test move the server clock away from now.
     */
    private fun pairing(serverTime: Long = now) = DeviceResponse(200, mapOf("pairing_id" to "8a4f4c8e-2b1d-4c3a-9f00-0123456789ab", "device_code" to "gpdc_" + "a".repeat(43),
        "user_code" to "ABCD-EFGH", "expires_in" to 300L, "interval" to 5L, "server_time_ms" to serverTime))

    private fun tokens() = DeviceResponse(200, mapOf("device_id" to "8a4f4c8e-2b1d-4c3a-9f00-0123456789ab", "token_type" to "DPoP", "access_token" to "gpat_" + "b".repeat(43),
        "refresh_token" to "gprt_" + "c".repeat(43), "expires_in" to 600L, "refresh_expires_at_ms" to now + 86_400_000, "server_time_ms" to now, "scope" to "device:read"))

    @Test
    fun pairsRefreshesAndLogsOutAgainstTheBackendStandIn() {
        val ca = Files.createTempDirectory("ca").resolve("ca.pem")
        backend = DeviceBackend.start(56444, ca)
        val storage = object : CiphertextStorage {
            var value: ByteArray? = null
            override fun read() = value
            override fun write(value: ByteArray) { this.value = value }
            override fun clear() { value = null }
        }
        val cipher = DeviceCredentialCipher(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey(), "test")
        val client = DeviceClient(origin, signer, HttpsDeviceTransport.isolatedLoopbackFixture(origin, Files.readAllBytes(ca)),
            EncryptedDeviceSecretStore(storage, cipher)) { now }
        val session = IntegratedDeviceSession(client)
        assertEquals(IntegrationScreen.PAIRING, session.requestPairing().screen)
        // The backend answers the first poll with authorization_pending and retry_after 5, which
        // the session passes on as 5.
        assertEquals(5L, session.poll().retrySeconds)
        // Moving the clock past the 5 s wait makes the client actually send the next poll, which
        // the backend approves because it is the second.
        now += 5_000
        val paired = session.poll()
        assertEquals(PresentationMessage.ACTIVE, IntegrationPresentation.present(paired).message)
        // ISO-8859-1 maps each byte to one char, so any ciphertext decodes; the access token's
        // prefix must not appear in what was stored.
        assertTrue("gpat_" !in String(storage.value!!, Charsets.ISO_8859_1))
        assertEquals("PT", session.refresh("pt-PT").dashboard?.country)
        val out = session.logout()
        assertEquals(IntegrationScreen.WELCOME to IntegrationNotice.SIGNED_OUT, out.screen to out.notice)
        assertNull(storage.value)
    }

    @Test
    fun aBlockedDeviceStatusShowsBlockedWithTheDevice() {
        val blocked = DeviceResponse(200, mapOf("device_id" to "8a4f4c8e-2b1d-4c3a-9f00-0123456789ab", "status" to "blocked",
            "paired_at_ms" to now, "session_valid_until_ms" to now + 600_000, "media_delivery_enabled" to false))
        // Three answers for three requests: the pairing start, the poll that gets tokens, and the
        // status request the session then makes, which reports blocked.
        val session = IntegratedDeviceSession(DeviceClient(origin, signer, Script(pairing(), tokens(), blocked), MemoryDeviceSecretStore()) { now })
        session.requestPairing()
        val view = session.poll()
        assertEquals(IntegrationScreen.BLOCKED to "blocked", view.screen to view.device?.status)
        val shown = IntegrationPresentation.present(view)
        assertEquals(PresentationMessage.BLOCKED to listOf(PresentationLabel.DEVICE_ID), shown.message to shown.fields.map { it.label })
    }

    @Test
    fun clientRefusesBadShapesSkewAndDropsCredentialsOn401() {
        val store = MemoryDeviceSecretStore()
        // A server_time_ms 61,000 ms ahead of the client clock is refused.
        assertThrows(IllegalArgumentException::class.java) { DeviceClient(origin, signer, Script(pairing(now + 61_000)), store) { now }.startPairing("TV") }
        val extra = DeviceResponse(200, pairing().json + ("debug" to true))
        assertThrows(IllegalArgumentException::class.java) { DeviceClient(origin, signer, Script(extra), store) { now }.startPairing("TV") }
        val slow = Script(pairing(), DeviceResponse(429, mapOf("error" to "slow_down", "retry_after" to 10L)), tokens(),
            DeviceResponse(401, mapOf("error" to "invalid_token")))
        val client = DeviceClient(origin, signer, slow, store) { now }
        client.startPairing("TV")
        // Trace: slow_down with retry_after 10 gives Waiting(10). After 9,000 ms the client
        // answers Waiting(1) itself without sending anything, as the four requests in sent show.
        // After 1,000 ms more, the poll goes out and gets the scripted tokens.
        assertEquals(PairingProgress.Waiting(10), client.pollPairing())
        now += 9_000
        assertEquals(PairingProgress.Waiting(1), client.pollPairing())
        now += 1_000
        assertEquals(PairingProgress.Paired("8a4f4c8e-2b1d-4c3a-9f00-0123456789ab"), client.pollPairing())
        assertTrue(store.load() != null)
        // A 401 invalid_token clears the stored credentials, so the next status() fails with
        // pairing_required before any request is sent.
        assertEquals("invalid_token", assertThrows(DeviceFailure::class.java) { client.status() }.code)
        assertNull(store.load())
        assertEquals("pairing_required", assertThrows(DeviceFailure::class.java) { client.status() }.code)
        assertEquals(listOf("POST", "POST", "POST", "GET"), slow.sent.map { it.method })
        assertTrue(slow.sent.last().headers["Authorization"]!!.startsWith("DPoP gpat_"))
    }

    @Test
    fun proofsCarryTheBoundKeyAndDerConvertsStrictly() {
        val jwk = signer.publicJwk()
        // The thumbprint is the hash of the JWK members crv, kty, x and y in lexicographic order,
        // with no whitespace.
        assertEquals(sha("""{"crv":"P-256","kty":"EC","x":"${jwk["x"]}","y":"${jwk["y"]}"}"""), DeviceProof.thumbprint(signer))
        // The 1,999 passed in comes back as iat 1, so the time is cut down to whole seconds.
        val proof = DeviceProof.create(signer, "GET", "$origin/v1/device/status", 1_999, "gpat_x")
        val (header, payload, signature) = proof.split('.')
        val decode = { part: String -> SafeJson.parse(String(Base64.getUrlDecoder().decode(part))) }
        assertEquals(mapOf("typ" to "dpop+jwt", "alg" to "ES256", "jwk" to jwk), decode(header))
        val claims = decode(payload)
        assertEquals(listOf("GET", "$origin/v1/device/status", 1L, sha("gpat_x")), listOf(claims["htm"], claims["htu"], claims["iat"], claims["ath"]))
        val raw = Base64.getUrlDecoder().decode(signature)
        // Rebuilds DER from the raw 64-byte signature. BigInteger(1, …) reads each 32-byte half as
        // unsigned, and toByteArray adds a 0x00 when the top bit is set, so each INTEGER body is
        // at most 33 bytes and every length fits in one byte.
        val integer = { half: ByteArray -> BigInteger(1, half).toByteArray().let { byteArrayOf(0x02, it.size.toByte()) + it } }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        val der = byteArrayOf(0x30, body.size.toByte()) + body
        assertTrue(Signature.getInstance("SHA256withECDSA").apply { initVerify(key.public); update("$header.$payload".toByteArray()) }.verify(der))
        val r = ByteArray(31) { 1 }; val s = byteArrayOf(0) + ByteArray(32) { 0x8F.toByte() }
        // r is 31 bytes and gets one zero byte of padding on the left; s is 33 bytes whose leading
        // zero only marks it positive, so that byte is dropped. The sequence length 68 is 2 + 31 +
        // 2 + 33.
        assertArrayEquals(ByteArray(1) + r + ByteArray(32) { 0x8F.toByte() }, DeviceProof.derToP1363(byteArrayOf(0x30, 68, 0x02, 31) + r + byteArrayOf(0x02, 33) + s))
        // Each of these must be refused: an INTEGER with its top bit set, one with a needless
        // leading zero, a byte trailing past the declared length of 6, and a 0x31 tag where 0x30
        // belongs.
        listOf(
            byteArrayOf(0x30, 6, 0x02, 1, 0x80.toByte(), 0x02, 1, 1),
            byteArrayOf(0x30, 7, 0x02, 2, 0, 1, 0x02, 1, 1),
            byteArrayOf(0x30, 6, 0x02, 1, 1, 0x02, 1, 1, 0),
            byteArrayOf(0x31, 6, 0x02, 1, 1, 0x02, 1, 1),
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { DeviceProof.derToP1363(bad) } }
    }

    @Test
    fun endpointsAndTheDraftValidateOrigins() {
        listOf("http://127.0.0.1:56444", "https://127.0.0.1:56444/", "https://u@127.0.0.1:56444", "https://127.0.0.1:56444?q").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { DeviceEndpoint.origin(it) }
        }
        val proof = mapOf("DPoP" to "p")
        DeviceEndpoint.validate(DeviceRequest("GET", "/v1/app/dashboard", proof + ("Accept-Language" to "en-US"), null))
        // Refused: a POST to the dashboard, a path outside the allowed set, an Authorization
        // header on the token request, status with Accept-Language fr-FR, and a logout carrying
        // only the proof.
        listOf(
            DeviceRequest("POST", "/v1/app/dashboard", proof, "{}"), DeviceRequest("GET", "/v1/device/secrets", proof, null),
            DeviceRequest("POST", "/v1/device/token", proof + ("Authorization" to "DPoP x"), "{}"),
            DeviceRequest("GET", "/v1/device/status", proof + ("Accept-Language" to "fr-FR"), null), DeviceRequest("POST", "/v1/device/logout", proof, null),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { DeviceEndpoint.validate(it) } }
        assertEquals("https://192.168.1.20:56444", IntegrationEndpoint.validate("https://192.168.1.20:56444", IntegrationEndpoint.Connection.PRIVATE_LAN))
        // For PRIVATE_LAN, each of these is refused: a .255 address, a public address, an octet
        // with a leading zero, port 443, and loopback.
        listOf("https://192.168.1.255:56444", "https://8.8.8.8:56444", "https://192.168.01.2:56444", "https://192.168.1.2:443", "https://127.0.0.1:56444")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { IntegrationEndpoint.validate(it, IntegrationEndpoint.Connection.PRIVATE_LAN) } }
        val draft = IntegrationEndpointDraft().apply { address = origin }
        // Nothing validates until acknowledged is set. After that, the loopback origin passes for
        // the draft's initial connection but not for PRIVATE_LAN.
        assertNull(draft.validatedOrigin())
        draft.acknowledged = true
        assertEquals(origin, draft.validatedOrigin())
        draft.connection = IntegrationEndpoint.Connection.PRIVATE_LAN
        assertNull(draft.validatedOrigin())
    }

    @Test
    fun credentialsAreBoundToTheirContextAndUnreadableOnesAreCleared() {
        val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val sealed = DeviceCredentialCipher(aes, "a").seal("segredo")
        assertEquals("segredo", DeviceCredentialCipher(aes, "a").open(sealed))
        // The context string is bound to the ciphertext: the same key with context b cannot open
        // it, and neither can context a open a copy with one byte changed.
        assertThrows(Exception::class.java) { DeviceCredentialCipher(aes, "b").open(sealed) }
        assertThrows(Exception::class.java) { DeviceCredentialCipher(aes, "a").open(sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }) }
        val storage = object : CiphertextStorage {
            var value: ByteArray? = sealed
            override fun read() = value
            override fun write(value: ByteArray) { this.value = value }
            override fun clear() { value = null }
        }
        assertNull(EncryptedDeviceSecretStore(storage, DeviceCredentialCipher(aes, "b")).load())
        assertNull(storage.value)
    }

    @Test
    fun presentationChecksFieldsOffersActionsAndBoundsPolling() {
        val pairing = IntegratedView(IntegrationScreen.PAIRING, PairingDisplay("ABCD-EFGH", "k".repeat(43), 0), retrySeconds = 2)
        // At these inputs, retrySeconds 2 is raised to 5 and 60 is cut to 30; while busy there is
        // no poll and no enabled action.
        assertEquals(5L, IntegrationPresentation.present(pairing).pollAfterSeconds)
        assertEquals(30L, IntegrationPresentation.present(pairing.copy(retrySeconds = 60)).pollAfterSeconds)
        assertNull(IntegrationPresentation.present(pairing, busy = true).pollAfterSeconds)
        assertTrue(IntegrationPresentation.present(pairing, busy = true).actions.none { it.enabled })
        // The code's last character is a 1, which DeviceBackend's alphabet also leaves out; such a
        // code turns the view into an ERROR with no fields.
        val bad = IntegrationPresentation.present(pairing.copy(pairing = PairingDisplay("ABCD-EFG1", "k".repeat(43), 0)))
        assertEquals(PresentationMessage.ERROR to emptyList<PresentationField>(), bad.message to bad.fields)
        assertEquals(listOf(DeviceUiAction.REFRESH, DeviceUiAction.LOGOUT, DeviceUiAction.RESET), bad.actions.map { it.action })
        assertEquals(listOf(DeviceUiAction.POLL, DeviceUiAction.LOGOUT, DeviceUiAction.RESET), IntegrationPresentation.present(pairing).actions.map { it.action })
        val welcome = IntegrationPresentation.present(IntegratedView(IntegrationScreen.WELCOME))
        assertEquals(listOf(DeviceUiAction.PAIR, DeviceUiAction.REFRESH, DeviceUiAction.RESET), welcome.actions.map { it.action })
        val device = OwnDeviceStatus("8a4f4c8e-2b1d-4c3a-9f00-0123456789ab", "paired", 0, 1)
        val expired = IntegratedView(IntegrationScreen.PLAN_EXPIRED, device = device,
            dashboard = OwnDashboard("BR", "pt-BR", "America/Sao_Paulo", "Ativo", PlanView("paid", "Vigente", "2026-01-01T00:00:00Z", "2026-02-01T00:00:00Z", 1)))
        assertEquals(PresentationMessage.ERROR, IntegrationPresentation.present(expired).message)
        // Without secure storage, the message becomes SECURITY_ERROR and RESET is the only action,
        // even on this PLAN_EXPIRED view.
        val secure = IntegrationPresentation.present(expired, secureStorageAvailable = false)
        assertEquals(PresentationMessage.SECURITY_ERROR to listOf(DeviceUiAction.RESET), secure.message to secure.actions.map { it.action })
    }
}
