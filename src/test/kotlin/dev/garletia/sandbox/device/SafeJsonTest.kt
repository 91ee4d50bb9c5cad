/*
 * Pins down SafeJson's strict reading and compact writing: the values it yields, the near-JSON it
 * refuses with IllegalArgumentException, and encoded text that keeps map order and parses back.
 */
package dev.garletia.sandbox.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SafeJsonTest {
    @Test
    fun parsesTheValueKindsItPromises() {
        // Integers come back as Long, escapes including the é are decoded, arrays become lists and
        // objects become maps.
        val values = SafeJson.parse(""" { "a": 12, "b": -3, "c": "x\"\u00e9\n", "d": [true, false, null], "e": {"f": []} } """)
        assertEquals(12L, values["a"])
        assertEquals(-3L, values["b"])
        assertEquals("x\"é\n", values["c"])
        assertEquals(listOf(true, false, null), values["d"])
        assertEquals(mapOf("f" to emptyList<Any?>()), values["e"])
    }

    @Test
    fun refusesWhatIsNotStrict() {
        // Refused in turn: a top-level array or string, a duplicate key, trailing text, a
        // fraction, an exponent, a leading zero, a raw control character, an unknown escape, a
        // trailing comma, a misspelled literal, an integer past Long's range, a short unicode
        // escape and an unclosed object.
        listOf(
            """[1]""", """"x"""", """{"a":1,"a":2}""", """{"a":1} {}""", """{"a":1.5}""", """{"a":1e3}""",
            """{"a":01}""", """{"a":"raw${'\u0001'}"}""", """{"a":"\x"}""", """{"a":1,}""", """{"a":tru}""",
            """{"a":99999999999999999999}""", """{"a":"\u12"}""", """{"a":1""",
        ).forEach { text -> assertThrows(text, IllegalArgumentException::class.java) { SafeJson.parse(text) } }
    }

    @Test
    fun encodesCompactlyInTheGivenOrderAndReadsBack() {
        val value = linkedMapOf("z" to 1, "a" to listOf("q\"\\", null), "m" to mapOf("t" to true), "ctl" to "\u0002")
        val text = SafeJson.encode(value)
        // Keys keep the LinkedHashMap order, quote and backslash are escaped and a control
        // character becomes a unicode escape; read back, Int 1 becomes Long 1, and a Double cannot
        // be encoded.
        assertEquals("""{"z":1,"a":["q\"\\",null],"m":{"t":true},"ctl":"\u0002"}""", text)
        assertEquals(mapOf("z" to 1L, "a" to listOf("q\"\\", null), "m" to mapOf("t" to true), "ctl" to "\u0002"), SafeJson.parse(text))
        assertThrows(IllegalArgumentException::class.java) { SafeJson.encode(mapOf("d" to 1.5)) }
    }
}
