/*
 * Three content kinds that split the demo catalog by section.
 */
package dev.garletia.sandbox.tv

enum class DemoKind { FILM, SERIES, CHANNEL }
