package dev.garletia.sandbox.device

/** Storage seam for one device credential. */
interface DeviceSecretStore {
    /**
     * Null means no usable credential is available.
     */
    fun load(): String?
    fun save(value: String)
    fun clear()
}
