package dev.garletia.sandbox.offlineqa

/** Fictitious probe marker and its validation. */
object OfflineProbePayload {
    const val CONTEXT = "dev.garletia.offlineqa.probe.v1"
    const val VALUE = "GUINHO-OFFLINE-QA-V1"

    fun validate(value: String) {
        // Any other string, even differing only in case, throws IllegalArgumentException.
        require(value == VALUE)
    }
}
