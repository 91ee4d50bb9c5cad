/*
 * Layout settings in dp, with touch height defaulting to 56.
 */
package dev.garletia.sandbox.device

data class IntegrationLayout(
    val verticalLanguages: Boolean,
    val horizontalPaddingDp: Int,
    val touchHeightDp: Int = 56
)
