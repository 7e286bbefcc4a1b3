/*
 * Draws a filled refresh icon tinted with the caller's color, so one glyph can show different
 * statuses by color alone.
 */
package co.bradetra.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ProtocolStatusIcon(statusColor: Color) {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Osvježi WebSocket",
        tint = statusColor
    )
}
