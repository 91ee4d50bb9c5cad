package dev.garletia.sandbox.offlineqa

/** Reports whether a snapshot differs from the last one seen. */
class OfflineUiChangeGate {
    private var last: OfflineUiSnapshot? = null

    fun changed(next: OfflineUiSnapshot): Boolean {
        // Data class equality, so a freshly built identical snapshot still counts as unchanged.
        if (last == next) return false
        last = next
        return true
    }
}
