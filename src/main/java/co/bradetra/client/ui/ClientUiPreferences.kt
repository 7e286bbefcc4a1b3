/*
 * Immutable client UI settings for colors, font, map darkness and background image, each with a
 * default.
 */
package co.bradetra.client.ui

/**
 * As a data class, copy() changes single fields.
 */
data class ClientUiPreferences(
    val backgroundColor: Long = 0xFF050607,
    val frameColor: Long = 0xFFFFC400,
    val iconColor: Long = 0xFFFFC400,
    val headerIconColor: Long = 0xFF000000,
    val fontKey: String = "default",
    val mapDark: Boolean = false,
    val backgroundImageUri: String? = null,
)
