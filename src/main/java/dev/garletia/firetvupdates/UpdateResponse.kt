/*
 * Exposes a closeable response's status, length, content type, encoding and body stream.
 */
package dev.garletia.firetvupdates

import java.io.Closeable
import java.io.InputStream

interface UpdateResponse : Closeable {
    val status: Int
    val length: Long
    val contentType: String?
    val encoding: String?
    val body: InputStream
}
