/*
 * Keeps update files in one canonical directory, limited to four fixed names. The ready manifest
 * is written by syncing ready.tmp and then moving it atomically over ready.json. Stores built for
 * the same directory share one lock object from a process-wide map, exposed for callers to
 * synchronize on.
 */
package dev.garletia.firetvupdates

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

class UpdateStore(directory: File) {
    /**
     * Canonicalizing resolves relative parts and symlinks, so the lock key and the parent check
     * compare real paths.
     */
    val root = directory.canonicalFile
    /**
     * Two stores for the same canonical directory get the same lock object.
     */
    val lock: Any = locks.getOrPut(root.path) { Any() }

    init {
        // An existing directory is accepted. Failing to create one throws STORAGE.
        if (!root.isDirectory && !root.mkdirs()) throw UpdateFailure(UpdateError.STORAGE)
    }

    fun file(name: String): File {
        require(name in setOf("incoming.part", "verified.apk", "ready.json", "ready.tmp"))
        val file = File(root, name)
        // Rejects a name that resolves outside root, such as a symlink pointing elsewhere.
        if (file.canonicalFile.parentFile != root) throw UpdateFailure(UpdateError.STORAGE)
        return file
    }

    fun remove(name: String) {
        val item = file(name)
        if (item.exists() && !item.delete()) throw UpdateFailure(UpdateError.STORAGE)
    }

    fun replace(from: String, to: String) {
        try {
            // Any move failure, including a missing source, becomes STORAGE.
            Files.move(
                file(from).toPath(),
                file(to).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Exception) {
            throw UpdateFailure(UpdateError.STORAGE)
        }
    }

    fun record(r: UpdateRelease) {
        try {
            file("ready.tmp").outputStream().use { output ->
                output.write(r.json().toByteArray(Charsets.UTF_8))
                // Syncing before the rename means ready.json holds either its old content or the
                // complete new content.
                output.fd.sync()
            }
            replace("ready.tmp", "ready.json")
        } catch (_: IOException) {
            throw UpdateFailure(UpdateError.STORAGE)
        }
    }

    fun release(channel: String): UpdateRelease? {
        val manifest = file("ready.json")
        // A missing manifest means no ready release. An oversized one is rejected before its bytes
        // are read.
        if (!manifest.isFile) return null
        if (manifest.length() > UpdatePolicy.MAX_MANIFEST) throw UpdateFailure(UpdateError.INVALID_MANIFEST)
        return UpdatePolicy.parse(manifest.readBytes(), channel)
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
