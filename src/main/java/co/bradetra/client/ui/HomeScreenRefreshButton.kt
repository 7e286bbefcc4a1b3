/*
 * Renders one lazy list item: a refresh PremiumButton stretched across the full available width.
 */
package co.bradetra.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class HomeScreenRefreshButton(
    private val viewModel: ClientViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PremiumButton(
            "Osvježi",
            Icons.Filled.Refresh,
            { viewModel.refresh() },
            Modifier.fillMaxWidth()
        )
    }
}
