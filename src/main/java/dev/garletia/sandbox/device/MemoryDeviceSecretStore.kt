/*
 * Keeps one device secret in memory only; save overwrites it, clear empties it, toString never
 * reveals it.
 */
package dev.garletia.sandbox.device

class MemoryDeviceSecretStore : DeviceSecretStore {
    private var value: String? = null
    override fun load(): String? = value
    override fun save(value: String) { this.value = value }
    override fun clear() { value = null }
    override fun toString(): String = "MemoryDeviceSecretStore(redacted)"
}
