/*
 * Parses and writes a strict form of JSON for protocol messages, with helpers that check a parsed
 * map's shape. parse moves a private Reader cursor through the text via objectValue, value, array,
 * string and number, and each of these advances the shared position at. encode recurses through
 * write and quote. text and number accept only String and Long values, which is what parse yields
 * for strings and integers.
 */
package dev.garletia.sandbox.device

// Requires the map's keys to be exactly the given fields.
internal fun Map<String, Any?>.exact(vararg fields: String) {
    // The check compares sets, so order does not matter, but a missing or extra key fails: keys
    // {a, b} checked against fields ("a") throws.
    require(keys == fields.toSet()) { "UNEXPECTED_PROTOCOL_FIELDS" }
}

/**
 * A missing key, a null value or a non-String value, such as a Long from parse, all throw
 * IllegalStateException.
 */
internal fun text(map: Map<String, Any?>, key: String): String = checkNotNull(map[key] as? String) { "INVALID_PROTOCOL_STRING" }

/**
 * Only a Long passes, so an Int put into a map by hand fails here.
 */
internal fun number(map: Map<String, Any?>, key: String): Long = checkNotNull(map[key] as? Long) { "INVALID_PROTOCOL_NUMBER" }

/**
 * The project's own strict JSON. parse takes a single top-level object, refuses duplicate keys
 * and anything after the value, and gives integers as Long (there are no fractions or exponents),
 * arrays as List and objects as Map. encode writes compact JSON, members in the map's order.
 */
object SafeJson {
    fun parse(text: String): Map<String, Any?> {
        val reader = Reader(text)
        reader.space()
        val value = reader.objectValue()
        reader.space()
        // All input must be used up once trailing whitespace is skipped, so "{} x" fails.
        require(reader.at == text.length) { "TRAILING_JSON" }
        return value
    }

    fun encode(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(out, key as? String ?: throw IllegalArgumentException("JSON_KEY"))
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item -> if (index > 0) out.append(','); write(out, item) }
                out.append(']')
            }
            else -> throw IllegalArgumentException("JSON_VALUE")
        }
    }

    private fun quote(out: StringBuilder, value: String) {
        out.append('"')
        for (c in value) when {
            c == '"' || c == '\\' -> out.append('\\').append(c)
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(private val text: String) {
        /**
         * Index of the next unread character. parse reads it after objectValue returns to detect
         * trailing text.
         */
        var at = 0

        fun space() { while (at < text.length && text[at] in " \t\r\n") at++ }

        private fun next(): Char { require(at < text.length) { "INVALID_JSON" }; return text[at++] }

        private fun expect(c: Char) = require(next() == c) { "INVALID_JSON" }

        /**
         * A comma is consumed only if it is the very next character, so callers skip whitespace
         * first.
         */
        private fun comma(): Boolean = (at < text.length && text[at] == ',').also { if (it) at++ }

        private fun word(value: String, result: Any?): Any? {
            require(text.startsWith(value, at)) { "INVALID_JSON" }
            at += value.length
            return result
        }

        fun value(): Any? {
            space()
            require(at < text.length) { "INVALID_JSON" }
            return when (text[at]) {
                '{' -> objectValue()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun objectValue(): Map<String, Any?> {
            expect('{')
            val values = LinkedHashMap<String, Any?>()
            space()
            if (at < text.length && text[at] == '}') { at++; return values }
            do {
                space()
                val key = string()
                // A repeated key throws, even if both values are equal.
                require(!values.containsKey(key)) { "DUPLICATE_JSON_KEY" }
                space(); expect(':')
                // value() skips its own leading whitespace, which covers the gap after the colon.
                values[key] = value()
                space()
            } while (comma())
            expect('}')
            return values
        }

        private fun array(): List<Any?> {
            expect('[')
            val values = ArrayList<Any?>()
            space()
            if (at < text.length && text[at] == ']') { at++; return values }
            do {
                values += value()
                space()
            } while (comma())
            expect(']')
            return values
        }

        private fun number(): Long {
            // matchAt anchors at the cursor. "-" alone fails. "01" and "1.5" match only "0" and
            // "1", so the leftover text fails at the caller's comma or expect. Digits beyond the
            // Long range throw NumberFormatException from toLong.
            val match = requireNotNull(INTEGER.matchAt(text, at)) { "INVALID_JSON" }
            at = match.range.last + 1
            return match.value.toLong()
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = next()
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> when (val escaped = next()) {
                        '"', '\\', '/' -> out.append(escaped)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            // The substring is capped at the end of the text, so a short escape
                            // yields fewer than four characters and fails HEX instead of going out
                            // of bounds.
                            val hex = text.substring(at, minOf(at + 4, text.length))
                            require(hex.matches(HEX)) { "INVALID_JSON" }
                            out.append(hex.toInt(16).toChar()); at += 4
                        }
                        else -> throw IllegalArgumentException("INVALID_JSON")
                    }
                    // Raw control characters must be escaped.
                    c < ' ' -> throw IllegalArgumentException("INVALID_JSON")
                    else -> out.append(c)
                }
            }
        }
    }

    /**
     * The alternation refuses leading zeros on multi-digit integers.
     */
    private val INTEGER = Regex("-?(0|[1-9][0-9]*)")
    private val HEX = Regex("[0-9a-fA-F]{4}")
}
