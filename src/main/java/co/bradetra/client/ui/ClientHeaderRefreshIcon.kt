/*
 * Draws the filled refresh icon, tinted with the icon color from the given SafeUiColors, as
 * argument-free composable content.
 */
package co.bradetra.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ClientHeaderRefreshIcon(
    private val colors: SafeUiColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description is a fixed string that accessibility services read aloud; the
        // tint is read from colors on each composition.
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Osve\u017ei",
            tint = colors.icon
        )
    }
}
