/*
 * Describes one granted retry: its delay and the burst and total counts after it.
 */
package dev.garletia.firetvupdates

data class RetryStep(
    val delayMs: Long,
    val burst: Int,
    val total: Int,
)
