/*
 * Draws the back-arrow icon for the login screens, with its tint chosen by a flag that is set when
 * the instance is built.
 */
package co.bradetra.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ClientLoginBackIcon(
    private val isRegister: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint is black when isRegister is true and white otherwise; the flag never changes on
        // an instance, so a different tint needs a new instance.
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Nazad",
            tint = if (isRegister) Color.Black else Color.White
        )
    }
}
