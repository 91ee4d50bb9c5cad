package dev.garletia.firetvupdates

/**
 * The reviewed URLs of one sample, primary first. Only network, server and not-found faults move
 * to the next one, and never past the last.
 */
class OriginPlan(private val urls: List<String>) {
    private var index = 0

    init {
        require(urls.isNotEmpty())
    }

    fun current(): String = urls[index]

    fun hasAlternate(): Boolean = index < urls.lastIndex

    fun advance(kind: StreamFault): Boolean {
        if (!hasAlternate() || kind !in setOf(StreamFault.NETWORK, StreamFault.SERVER, StreamFault.NOT_FOUND)) return false
        index++
        return true
    }
}
