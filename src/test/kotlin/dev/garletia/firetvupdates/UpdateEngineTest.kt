/*
 * Drives UpdateEngine over HTTPS against StaticOrigin, which serves a temporary folder. Each test
 * publishes a manifest to updates/latest.json and then calls check, download and ready on a fresh
 * engine. The served APK is a small zip built in memory, and release carries that zip's exact
 * length and SHA-256, so a download matches only these bytes. The second test then breaks the
 * hash, then the APK host, then removes the manifest, and reads back the UpdateError each time.
 */
package dev.garletia.firetvupdates

import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Behind the signer check: the engine is built directly, with an installed app that carries the
 * pinned signer and an inspector of the test's own, against the stand-in origin on this machine.
 */
class UpdateEngineTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var origin: HttpsServer
    private lateinit var served: File
    private val channel = UpdateRuntime.channel()
    /**
     * Must stay above release: property initializers run in declaration order, so release can read
     * apk's size and hash only once apk is set; declared below it, apk would still be null there.
     */
    private val apk = apk()
    private val release = UpdateRelease(
        "0.13.0", 23, "https://downloads.example/downloads/guinho-play-tv-0.13.0.apk", apk.size.toLong(),
        MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
        listOf("Correções de estabilidade"), 26, 1, channel,
    )

    private fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            listOf("AndroidManifest.xml", "classes.dex").forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    @Before
    fun serve() {
        served = folder.newFolder("origin")
        File(served, "downloads").mkdirs(); File(served, "updates").mkdirs()
        File(served, "downloads/guinho-play-tv-0.13.0.apk").writeBytes(apk)
        origin = StaticOrigin.start(served.toPath(), 443, Path.of(System.getProperty("stub.origin.keystore")))
    }

    @After
    fun stop() = origin.stop(0)

    private fun publish(value: UpdateRelease) = File(served, "updates/latest.json").writeText(value.json())

    /**
     * Each call builds a new engine over a store in this test's temporary folder. The inspector
     * lambda returns the same ArchiveIdentity, matching release, whatever it is handed, so here a
     * bad file can only be caught by checks other than inspection.
     */
    private fun engine() = UpdateEngine(
        UpdateStore(File(folder.root, "store")), OfficialHttpsUpdates(),
        { ArchiveIdentity(UpdatePolicy.PACKAGE, 23, "0.13.0", 26, setOf(UpdatePolicy.SIGNER), channel) },
        InstalledApp(UpdatePolicy.PACKAGE, BuildConfig.VERSION_CODE.toLong(), 34, setOf(UpdatePolicy.SIGNER)), channel,
    )

    /**
     * Returns the reason of the thrown UpdateFailure; if the block returns normally, casting null
     * throws and the test fails, and any other exception fails with a ClassCastException.
     */
    private fun failure(block: () -> Unit) = (runCatching(block).exceptionOrNull() as UpdateFailure).reason

    @Test
    fun checksDownloadsAndVerifiesFromTheOrigin() {
        publish(release)
        val engine = engine()
        assertEquals(UpdateSnapshot(UpdatePhase.AVAILABLE, release), engine.check())
        val progress = mutableListOf<Long>()
        val file = engine.download(release) { progress += it }
        assertTrue(file.readBytes().contentEquals(apk))
        assertEquals(apk.size.toLong(), progress.last())
        assertEquals(release to file, engine.ready())
        // The same release with versionCode lowered to 22, one below the 23 just downloaded, must
        // read as CURRENT.
        publish(release.copy(versionCode = 22, minInstalledVersionCode = 1))
        assertEquals(UpdatePhase.CURRENT, engine.check().phase)
    }

    @Test
    fun refusesAWrongHashAndAnApkOnAnotherHost() {
        val engine = engine()
        val wrongHash = release.copy(sha256 = "0".repeat(64))
        publish(wrongHash)
        assertEquals(UpdateError.HASH, failure { engine.download(engine.check().release!!) {} })
        assertNull(engine.ready())
        publish(release.copy(apkUrl = "https://cdn.example/downloads/guinho-play-tv-0.13.0.apk"))
        // Only the host of apkUrl changes, and check itself refuses the manifest before any
        // download is tried.
        assertEquals(UpdateError.INVALID_MANIFEST, failure { engine.check() })
        File(served, "updates/latest.json").delete()
        assertEquals(UpdateError.UNAVAILABLE, failure { engine.check() })
    }
}
