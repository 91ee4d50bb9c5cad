/*
 * Fourteen failure categories that transport and HTTP errors are mapped into and labelled by.
 */
package dev.garletia.firetvupdates

enum class StreamFault {
    NETWORK,
    SERVER,
    THROTTLED,
    NOT_FOUND,
    DENIED,
    TLS,
    POLICY,
    FORMAT,
    DECODER,
    BUFFER_WAIT,
    STALLED,
    LIVE_WINDOW,
    CANCELLED,
    UNKNOWN
}
