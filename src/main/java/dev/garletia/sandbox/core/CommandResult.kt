/*
 * Records a command's operation id, resource id, nullable version and whether the command was
 * replayed.
 */
package dev.garletia.sandbox.core

data class CommandResult(val operationId: String, val resourceId: String, val version: Long?, val replayed: Boolean)
