/*
 * Describes a stream fault, with an optional HTTP status and a retry delay in milliseconds.
 */
package dev.garletia.firetvupdates

data class FailureInfo(
    val kind: StreamFault,
    val httpStatus: Int? = null,
    val retryAfterMs: Long? = null
)
