/*
 * Declares a single optional byte slot that can be read, overwritten or cleared.
 */
package dev.garletia.sandbox.device

interface CiphertextStorage {
    fun read(): ByteArray?
    fun write(value: ByteArray)
    fun clear()
}
