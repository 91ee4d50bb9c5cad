/*
 * Unchecked exception whose message is exactly its code string.
 */
package dev.garletia.sandbox.device

class DeviceFailure(val code: String) : RuntimeException(code)
