/*
 * Holds one displayed value together with the PresentationLabel that names it.
 */
package dev.garletia.sandbox.device

data class PresentationField(val label: PresentationLabel, val value: String)
