/*
 * Checks a remote manifest for a newer release on one channel, downloads its APK into private
 * storage, verifies it, and hands the verified file out for installation. check() fetches and
 * parses the manifest. download() streams the APK into a partial file, runs verify(), then renames
 * it to the ready APK and records the release in UpdateStore. ready() and share() verify that
 * stored file again before each use. Every public entry except cancel() and verify() synchronizes
 * on the store's lock, so only one of them touches the files at a time, while cancel() works from
 * another thread by setting a shared flag that the read loops poll and by closing the response
 * held in active.
 */
package dev.garletia.firetvupdates

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile

/**
 * All time budgets are measured with the nanoTime function passed here, which defaults to
 * System.nanoTime.
 */
class UpdateEngine(
    val store: UpdateStore,
    private val transport: UpdateTransport,
    private val inspector: UpdateArchiveInspector,
    private val installed: InstalledApp,
    private val channel: String,
    private val nanoTime: () -> Long = System::nanoTime
) {
    /**
     * The lock is shared with the store, so any other code synchronizing on store.lock waits for
     * these operations; the monitor is reentrant, which lets share() call ready().
     */
    private val lock = store.lock
    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile so that cancel() on another thread sees the response currently being read; it is
     * null between requests.
     */
    @Volatile private var active: UpdateResponse? = null
    /**
     * Not synchronized on lock, so it can run while check() or download() holds it, and closing
     * the response makes a blocked read fail. check() and download() clear the flag when they
     * start, so a cancel issued before they start has no effect.
     */
    fun cancel() {
        cancelled.set(true)
        runCatching { active?.close() }
    }

    fun check(): UpdateSnapshot = synchronized(lock) {
        cancelled.set(false)
        UpdatePolicy.validateInstalled(installed)
        val release = withResponse(MANIFEST_URL) { response ->
            when {
                response.status == 404 -> throw UpdateFailure(UpdateError.UNAVAILABLE)
                response.status != 200 -> throw UpdateFailure(UpdateError.NETWORK)
                // A negative length passes this test, and bounded() still caps the body. The
                // content type is compared without parameters and case, so "Application/JSON;
                // charset=utf-8" is accepted and a missing header is rejected.
                response.length > MAX_MANIFEST_BYTES ||
                    response.contentType?.substringBefore(';')?.trim()?.lowercase() != "application/json" ->
                    throw UpdateFailure(UpdateError.INVALID_MANIFEST)
                else -> UpdatePolicy.parse(response.body.bounded(MAX_MANIFEST_BYTES), channel)
            }
        }
        // Equal codes count as current: installed 41 and release 41 gives CURRENT, so only a
        // strictly higher code is offered.
        if (release.versionCode <= installed.code) return UpdateSnapshot(UpdatePhase.CURRENT)
        if (release.minSdk > installed.sdk ||
            installed.code < release.minInstalledVersionCode
        ) {
            throw UpdateFailure(UpdateError.INCOMPATIBLE)
        }
        UpdateSnapshot(UpdatePhase.AVAILABLE, release)
    }

    /**
     * The time budget covers the whole read from its start, but it is only checked between reads,
     * so one blocked read can outlast it until cancel() closes the stream.
     */
    private fun InputStream.bounded(max: Int): ByteArray {
        val started = nanoTime()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(MANIFEST_BUFFER)
        while (true) {
            if (cancelled.get()) throw UpdateFailure(UpdateError.CANCELLED)
            if (nanoTime() - started > MANIFEST_TIMEOUT_NS) {
                throw UpdateFailure(UpdateError.NETWORK)
            }
            val read = read(buffer)
            if (read < 0) break
            // A zero-length read loops again and still passes the cancel and time checks.
            if (read == 0) continue
            // The limit is checked before writing: with max 10, 8 bytes held and 4 more read, the
            // manifest is rejected even if the stream would end there.
            if (output.size() + read > max) throw UpdateFailure(UpdateError.INVALID_MANIFEST)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    // The open response is kept in `active` so that cancel() can close it from another thread.
    private fun <T> withResponse(
        url: String,
        action: (UpdateResponse) -> T
    ): T {
        // The second argument tells UpdatePolicy whether this is the manifest address.
        if (!UpdatePolicy.allowed(url, url == MANIFEST_URL)) {
            throw UpdateFailure(UpdateError.INVALID_MANIFEST)
        }
        try {
            val response = transport.get(url)
            active = response
            return response.use {
                // A missing encoding or "identity" in any case passes; any other, such as gzip, is
                // rejected, for the APK download too.
                if (it.encoding?.equals("identity", true) == false) {
                    throw UpdateFailure(UpdateError.INVALID_MANIFEST)
                }
                action(it)
            }
        } finally {
            // Cleared on every exit, including when transport.get or action throws.
            active = null
        }
    }

    /**
     * Returns the ready APK after it is renamed; progress gets 0 first and then the running byte
     * total.
     */
    fun download(release: UpdateRelease, progress: (Long) -> Unit): File = synchronized(lock) {
        UpdatePolicy.validateRelease(release, channel)
        UpdatePolicy.validateInstalled(installed)
        // Unlike check(), an equal or older code is an error here rather than a CURRENT result.
        if (release.versionCode <= installed.code) {
            throw UpdateFailure(UpdateError.VERSION)
        }
        if (release.minSdk > installed.sdk ||
            installed.code < release.minInstalledVersionCode
        ) {
            throw UpdateFailure(UpdateError.INCOMPATIBLE)
        }
        // Needs the declared size plus the margin: a 30,000,000-byte APK needs at least 35,242,880
        // bytes free.
        if (store.root.usableSpace < release.sizeBytes + STORAGE_MARGIN) {
            throw UpdateFailure(UpdateError.STORAGE)
        }
        cancelled.set(false)
        // Old state is dropped before any request, so a failed download leaves no ready record
        // behind.
        store.remove(READY_FILE)
        store.remove(PARTIAL_FILE)
        // Taken before the request, so the time spent getting the response also counts against the
        // download budget.
        val started = nanoTime()
        try {
            withResponse(release.apkUrl) { response ->
                if (response.status != 200) throw UpdateFailure(UpdateError.NETWORK)
                if (response.contentType?.substringBefore(';')?.trim()
                        ?.lowercase() !in setOf(
                        APK_MIME,
                        "application/octet-stream"
                    )
                ) {
                    throw UpdateFailure(UpdateError.INVALID_APK)
                }
                // A negative length skips this check; the loop and the final count still enforce
                // the size.
                if (response.length >= 0 &&
                    response.length != release.sizeBytes
                ) throw UpdateFailure(UpdateError.SIZE)
                val input = response.body
                var bytes = 0L
                val buffer = ByteArray(DOWNLOAD_BUFFER)
                val output = try {
                    FileOutputStream(store.file(PARTIAL_FILE))
                } catch (_: IOException) {
                    throw UpdateFailure(UpdateError.STORAGE)
                }
                output.use { file ->
                    progress(0)
                    while (true) {
                        // Thread interruption is honoured too, although cancel() does not
                        // interrupt the thread.
                        if (cancelled.get() || Thread.currentThread().isInterrupted) {
                            throw UpdateFailure(UpdateError.CANCELLED)
                        }
                        if (nanoTime() - started > DOWNLOAD_TIMEOUT_NS) {
                            throw UpdateFailure(UpdateError.DOWNLOAD_INTERRUPTED)
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        // Rejected before writing, so the partial file never grows past the
                        // declared size.
                        if (bytes + read > release.sizeBytes) {
                            throw UpdateFailure(UpdateError.SIZE)
                        }
                        try {
                            file.write(buffer, 0, read)
                        } catch (_: IOException) {
                            throw UpdateFailure(UpdateError.STORAGE)
                        }
                        bytes += read
                        progress(bytes)
                    }
                    try {
                        // Forces the bytes to storage before they are hashed and renamed.
                        file.fd.sync()
                    } catch (_: IOException) {
                        throw UpdateFailure(UpdateError.STORAGE)
                    }
                }
                // Catches a body that ended early.
                if (bytes != release.sizeBytes) throw UpdateFailure(UpdateError.SIZE)
            }
            verify(store.file(PARTIAL_FILE), release)
            // A cancel that arrives during verification still stops the rename.
            if (cancelled.get()) throw UpdateFailure(UpdateError.CANCELLED)
            // The release is recorded only after the APK sits under its ready name.
            store.replace(PARTIAL_FILE, READY_APK)
            store.record(release)
            return store.file(READY_APK)
        } catch (exception: Exception) {
            runCatching { store.remove(PARTIAL_FILE) }
            runCatching { store.remove(READY_FILE) }
            // Once cancelled, any failure is reported as CANCELLED, including the read error
            // caused by cancel() closing the stream; other exceptions propagate unchanged.
            throw if (cancelled.get()) UpdateFailure(UpdateError.CANCELLED) else exception
        }
    }

    /**
     * Not synchronized itself; download() and ready() call it under the lock. It throws on the
     * first failed check and returns normally only when every check passes.
     */
    fun verify(file: File, release: UpdateRelease) {
        UpdatePolicy.validateRelease(release, channel)
        UpdatePolicy.validateInstalled(installed)
        // The cheap size check runs first, so a wrong file is rejected before hashing.
        if (!file.isFile || file.length() != release.sizeBytes) throw UpdateFailure(UpdateError.SIZE)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff", and the whole
        // string must equal release.sha256 exactly.
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) {
            throw UpdateFailure(UpdateError.HASH)
        }
        try {
            ZipFile(file).use { archive ->
                var entries = 0
                var expanded = 0L
                val names = HashSet<String>()
                // Each entry must stay within MAX_ENTRIES, have a unique name with no leading
                // slash, backslash or ".." segment, and have a known size up to MAX_ENTRY_BYTES.
                // "lib/../x" fails on its segment, "a..b" passes, and an unknown size of -1 fails.
                for (entry in archive.entries()) {
                    entries++
                    if (entries > MAX_ENTRIES ||
                        !names.add(entry.name) ||
                        entry.name.startsWith('/') ||
                        '\\' in entry.name ||
                        ".." in entry.name.split('/') ||
                        entry.size !in 0..MAX_ENTRY_BYTES
                    ) {
                        throw UpdateFailure(UpdateError.INVALID_APK)
                    }
                    // The uncompressed sizes are also totalled across the whole archive and
                    // capped.
                    expanded += entry.size
                    if (expanded > MAX_EXPANDED_BYTES) {
                        throw UpdateFailure(UpdateError.INVALID_APK)
                    }
                }
                // Both files must be at the archive root.
                if ("AndroidManifest.xml" !in names || "classes.dex" !in names) {
                    throw UpdateFailure(UpdateError.INVALID_APK)
                }
            }
        } catch (failure: UpdateFailure) {
            // Specific reasons pass through unchanged; ZIP read errors and any other exception
            // become INVALID_APK.
            throw failure
        } catch (_: Exception) {
            throw UpdateFailure(UpdateError.INVALID_APK)
        }
        // A null inspection result is treated as an invalid APK.
        UpdatePolicy.validateArchive(release, inspector.inspect(file) ?: throw UpdateFailure(UpdateError.INVALID_APK), installed)
    }

    /**
     * Returns null when nothing is recorded or the record is no newer than the installed app;
     * otherwise it returns the verified release and file.
     */
    fun ready(): Pair<UpdateRelease, File>? = synchronized(lock) {
        val release = try {
            store.release(channel)
        } catch (failure: UpdateFailure) {
            // A record the store rejects is discarded before the failure propagates.
            store.remove(READY_FILE)
            throw failure
        } ?: return@synchronized null
        // A stale release is cleaned up fully, marker and APK both.
        if (release.versionCode <= installed.code) {
            store.remove(READY_FILE)
            store.remove(READY_APK)
            return@synchronized null
        }
        val file = store.file(READY_APK)
        try {
            verify(file, release)
        } catch (failure: Exception) {
            // Only the marker is removed when a check fails; the APK file stays.
            store.remove(READY_FILE)
            throw failure
        }
        release to file
    }

    /**
     * The lock is held while action runs, so download() cannot replace the file in the meantime;
     * when nothing is ready, the failure is INVALID_APK.
     */
    fun <T> share(action: (File) -> T): T = synchronized(lock) {
        val (_, file) = ready() ?: throw UpdateFailure(UpdateError.INVALID_APK)
        action(file)
    }

    /**
     * Returns true at most once per leftover partial file, since the file is removed when found.
     */
    fun interrupted(): Boolean = synchronized(lock) {
        val partial = store.file(PARTIAL_FILE)
        if (partial.exists()) {
            store.remove(PARTIAL_FILE)
            true
        } else {
            false
        }
    }

    private companion object {
        const val MANIFEST_URL = UpdatePolicy.MANIFEST
        const val APK_MIME = "application/vnd.android.package-archive"
        const val READY_FILE = "ready.json"
        const val PARTIAL_FILE = "incoming.part"
        const val READY_APK = "verified.apk"
        const val MANIFEST_BUFFER = 4096
        const val DOWNLOAD_BUFFER = 32 * 1024
        const val MAX_MANIFEST_BYTES = UpdatePolicy.MAX_MANIFEST
        /**
         * Twenty seconds for the whole manifest read.
         */
        const val MANIFEST_TIMEOUT_NS = 20_000_000_000L
        /**
         * A hundred and twenty seconds from the request to the last byte.
         */
        const val DOWNLOAD_TIMEOUT_NS = 120_000_000_000L
        /**
         * Five MiB of headroom above the APK size.
         */
        const val STORAGE_MARGIN = 5_242_880L
        const val MAX_ENTRIES = 10000
        /**
         * Caps of 100 MiB per entry and 512 MiB in total, both uncompressed.
         */
        const val MAX_ENTRY_BYTES = 104_857_600L
        const val MAX_EXPANDED_BYTES = 536_870_912L
    }
}
