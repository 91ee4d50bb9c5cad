/*
 * Runs one pass over each part of the sandbox library and prints the results: core fixture
 * dashboards per profile, the TV navigation's back stack, an offline scenario stepped through its
 * states, and a device pairing flow against a local HTTPS backend. The device part builds
 * everything the client needs from JDK classes: a signer, a memory store and a cipher. It then
 * polls until pairing leaves PAIRING, then refreshes and logs out.
 */
package dev.garletia.sandbox

import dev.garletia.sandbox.core.BackendNotConnected
import dev.garletia.sandbox.core.DemoProfile
import dev.garletia.sandbox.core.FixtureRepository
import dev.garletia.sandbox.device.CiphertextStorage
import dev.garletia.sandbox.device.DeviceClient
import dev.garletia.sandbox.device.DeviceCredentialCipher
import dev.garletia.sandbox.device.DeviceProof
import dev.garletia.sandbox.device.DeviceSigner
import dev.garletia.sandbox.device.EncryptedDeviceSecretStore
import dev.garletia.sandbox.device.HttpsDeviceTransport
import dev.garletia.sandbox.device.IntegratedDeviceSession
import dev.garletia.sandbox.device.IntegratedView
import dev.garletia.sandbox.device.IntegrationEndpointDraft
import dev.garletia.sandbox.device.IntegrationPresentation
import dev.garletia.sandbox.device.IntegrationScreen
import dev.garletia.sandbox.device.b64
import dev.garletia.sandbox.offlineqa.OfflineProbePayload
import dev.garletia.sandbox.offlineqa.OfflineScenario
import dev.garletia.sandbox.offlineqa.OfflineUiPolicy
import dev.garletia.sandbox.tv.TvDemoNavigation
import dev.garletia.sandbox.tv.TvSection
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyGenerator

/**
 * The library's short example: runs each job once and prints what comes back. It plays the
 * caller's part only: an EC P-256 device key, an in-memory ciphertext store and an AES key.
 * The device flow needs the pairing backend stand-in (stubs/DeviceBackend.java) running, and the
 * PEM of its CA (argument 1, default target/device-backend/ca.pem).
 */
fun main(args: Array<String>) {
    println("== core")
    DemoProfile.values().forEach { println("${it.name}: ${FixtureRepository().dashboard(it)}") }
    // runCatching captures the exception and prints its message; this prints null if no exception
    // is thrown.
    println("BackendNotConnected: " + runCatching { BackendNotConnected().dashboard(DemoProfile.BR) }.exceptionOrNull()?.message)

    println("== tv")
    val navigation = TvDemoNavigation()
    // Selecting first and filtering second ties the category to FILMS.
    navigation.select(TvSection.FILMS); navigation.filter("Mistério")
    println("select FILMS, filter Mistério: ${navigation.section} / ${navigation.category}")
    navigation.select(TvSection.ACTIVATION)
    // String templates evaluate left to right, so each printed section is the one after the back
    // call just before it.
    println("back from ACTIVATION: ${navigation.back()} -> ${navigation.section}; back: ${navigation.back()} -> ${navigation.section}")

    println("== offlineqa")
    // The scenario's clock is never advanced from 0, so no step depends on time passing.
    var now = 0L
    val scenario = OfflineScenario { now }
    // Runs the action, then prints the resulting state, its code and the actions allowed in it.
    fun step(name: String, action: () -> Unit) { action(); println("$name -> ${scenario.state} (code ${scenario.code}); ações: ${OfflineUiPolicy.actions(scenario.state)}") }
    println("${scenario.state}; ações: ${OfflineUiPolicy.actions(scenario.state)}")
    step("request", scenario::request); step("approve", scenario::approve); step("activate", scenario::activate)
    step("network error") { scenario.simulateError(tls = false) }; step("recover", scenario::recover)
    step("block", scenario::block); step("revoke", scenario::revoke)
    // The probe line prints only after validate returns normally.
    OfflineProbePayload.validate(OfflineProbePayload.VALUE)
    println("probe ${OfflineProbePayload.CONTEXT}: ${OfflineProbePayload.VALUE} válido")

    println("== device")
    // The address keeps surrounding spaces; validatedOrigin must accept it, or checkNotNull throws
    // here.
    val draft = IntegrationEndpointDraft().apply { address = " https://127.0.0.1:56444 "; acknowledged = true }
    val origin = checkNotNull(draft.validatedOrigin())
    println("draft USB_REVERSE ${draft.address.trim()} -> $origin")
    // Reuses the same draft with a LAN address and prints whatever validatedOrigin returns for it.
    println("draft USB_REVERSE https://192.168.0.10:56444 -> ${draft.apply { address = "https://192.168.0.10:56444" }.validatedOrigin()}")
    val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val signer = object : DeviceSigner {
        // toByteArray can give 33 bytes (a sign byte) or fewer than 32. takeLast(32) drops the
        // extra byte, and left zero padding restores a fixed 32, so a 31-byte value gains one
        // leading zero.
        private fun coordinate(value: BigInteger) = b64(value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })
        override fun publicJwk(): Map<String, String> = (key.public as ECPublicKey).w.let {
            mapOf("kty" to "EC", "crv" to "P-256", "x" to coordinate(it.affineX), "y" to coordinate(it.affineY))
        }
        override fun signP1363(input: ByteArray): ByteArray =
            DeviceProof.derToP1363(Signature.getInstance("SHA256withECDSA").apply { initSign(key.private); update(input) }.sign())
    }
    // Ciphertext lives only in this object and is lost when the process exits.
    val storage = object : CiphertextStorage {
        private var value: ByteArray? = null
        override fun read() = value
        override fun write(value: ByteArray) { this.value = value }
        override fun clear() { value = null }
    }
    // A new AES-256 key is generated each run, so stored ciphertext is only readable within one
    // run.
    val cipher = DeviceCredentialCipher(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey(), "dev.garletia.sandbox.example")
    // Reads the CA PEM from the first argument or the default path; a missing file throws.
    val ca = File(args.firstOrNull() ?: "target/device-backend/ca.pem").readBytes()
    val transport = HttpsDeviceTransport.isolatedLoopbackFixture(origin, ca)
    val session = IntegratedDeviceSession(DeviceClient(origin, signer, transport, EncryptedDeviceSecretStore(storage, cipher)))
    fun show(name: String, view: IntegratedView) = println("$name: ${view.screen} -> ${IntegrationPresentation.present(view)}")
    var view = session.requestPairing()
    show("requestPairing", view)
    while (view.screen == IntegrationScreen.PAIRING) {
        // Sleeps for the presented seconds times 1000 ms (5 s becomes 5000 ms); the !! throws if a
        // PAIRING view has no poll interval.
        Thread.sleep(IntegrationPresentation.present(view).pollAfterSeconds!! * 1000)
        view = session.poll(); show("poll", view)
    }
    // Refreshes the session with the pt-PT language tag.
    show("refresh pt-PT", session.refresh("pt-PT"))
    show("logout", session.logout())
}
