/*
 * Records a pending operation's id, its path, and a fingerprint of its payload.
 */
package dev.garletia.sandbox.core

data class PendingIntention(val operationId: String, val path: String, val payloadFingerprint: String)
