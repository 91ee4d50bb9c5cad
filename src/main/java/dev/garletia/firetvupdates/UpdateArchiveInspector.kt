/*
 * Functional interface that reads a file and yields its ArchiveIdentity, or null.
 */
package dev.garletia.firetvupdates

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

fun interface UpdateArchiveInspector {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun inspect(file: File): ArchiveIdentity?
}
