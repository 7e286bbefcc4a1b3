/*
 * Immutable colour set whose defaults come from shared Safe colour constants, so copy() can
 * override any single value.
 */
package co.bradetra.client.ui

import androidx.compose.ui.graphics.Color

internal data class SafeUiColors(
    val background: Color = SafeBlack,
    val surface: Color = SafeSurface,
    val surfaceHigh: Color = SafeSurfaceHigh,
    val frame: Color = SafeGreen,
    val icon: Color = SafeGreen,
    val headerIcon: Color = Color.Black,
    val red: Color = SafeRed,
    val muted: Color = SafeMuted,
    val backgroundImageUri: String? = null
)
