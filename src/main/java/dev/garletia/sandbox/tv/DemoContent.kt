/*
 * Holds one catalog entry; every instance reports itself as fictional and not playable.
 */
package dev.garletia.sandbox.tv

data class DemoContent(val id: String, val title: String, val kind: DemoKind, val category: String, val art: String, val description: String) {
    val playable = false
    val fictional = true
}
