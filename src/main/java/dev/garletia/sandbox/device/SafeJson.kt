package dev.garletia.sandbox.device

// Requires the map's keys to be exactly the given fields.
internal fun Map<String, Any?>.exact(vararg fields: String) {
    // The key set must equal the fields exactly; repeated field names collapse to one.
    require(keys == fields.toSet()) { "UNEXPECTED_PROTOCOL_FIELDS" }
}

internal fun Map<String, Any?>.text(key: String): String = checkNotNull(this[key] as? String) { "INVALID_PROTOCOL_STRING" }

/**
 * Only a Long passes; an Int or Double value fails the cast and throws.
 */
internal fun Map<String, Any?>.number(key: String): Long = checkNotNull(this[key] as? Long) { "INVALID_PROTOCOL_NUMBER" }
