/*
 * Holds an API error code, its request id, and a flag for whether the same intention may be
 * retried.
 */
package dev.garletia.sandbox.core

data class ApiProblem(val code: String, val requestId: String, val retrySameIntention: Boolean)
