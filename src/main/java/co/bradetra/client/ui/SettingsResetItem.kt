/*
 * Renders one full-width primary button in the settings list that calls resetUiPreferences on the
 * view model when pressed.
 */
package co.bradetra.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.SettingsResetItem(viewModel: ClientViewModel) {
    // The method reference is bound to the viewModel instance passed in on this composition.
    PremiumButton(
        "Reset",
        Icons.Filled.RestartAlt,
        onClick = viewModel::resetUiPreferences,
        modifier = Modifier.fillMaxWidth(),
        primary = true
    )
}
