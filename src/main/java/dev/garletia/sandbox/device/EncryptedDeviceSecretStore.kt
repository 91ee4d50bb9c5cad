package dev.garletia.sandbox.device

/**
 * Keeps the device secret in [storage] only as ciphertext sealed by [cipher].
 */
class EncryptedDeviceSecretStore(
    private val storage: CiphertextStorage,
    private val cipher: DeviceCredentialCipher,
) : DeviceSecretStore {
    /**
     * Locks on this store, so the clear after a failed load cannot interleave with a concurrent
     * save.
     */
    @Synchronized
    override fun load(): String? = try {
        // A missing blob yields null and leaves storage untouched.
        storage.read()?.let(cipher::open)
    } catch (_: Exception) {
        // Every read or decryption failure is treated alike: the stored
        // material is discarded and no secret is returned.
        storage.clear()
        null
    }

    @Synchronized
    override fun save(value: String) = storage.write(cipher.seal(value))

    @Synchronized
    override fun clear() = storage.clear()

    override fun toString(): String = "EncryptedDeviceSecretStore(redacted)"
}
