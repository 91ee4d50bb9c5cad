/*
 * Load-error policy that grants retries only from a shared RecoveryBudget and counts each granted
 * retry in StabilityMetrics.
 */
package dev.garletia.firetvupdates

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * The superclass argument 4 is its minimum loadable retry count.
 */
class BoundedLoadPolicy(
    private val budget: RecoveryBudget,
    private val metrics: StabilityMetrics,
    private val active: () -> Boolean,
    private val alternatives: () -> Boolean
) : DefaultLoadErrorHandlingPolicy(4) {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // When the playback is inactive, TIME_UNSET tells the player not to retry.
        if (!active()) return C.TIME_UNSET
        val failure = PlayerFailures.load(loadErrorInfo.exception)
        // With alternatives present and budget already spent, these faults fail immediately
        // instead of retrying.
        if (alternatives() && budget.used() > 0 && failure.kind in
            setOf(StreamFault.NETWORK, StreamFault.SERVER, StreamFault.NOT_FOUND)) return C.TIME_UNSET
        // A null reservation means the budget refused it, so no retry.
        val step = budget.reserve(failure) ?: return C.TIME_UNSET
        // Metrics count only retries actually granted.
        metrics.retry(); return step.delayMs
    }
    /**
     * Null means no track or location is excluded.
     */
    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
    ): LoadErrorHandlingPolicy.FallbackSelection? = null
}
