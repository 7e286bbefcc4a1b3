/*
 * Shows state.message through MessageLine as one lazy list item; the scope argument passed in goes
 * unused.
 */
package co.bradetra.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenMessageItem(
    private val state: ClientUiState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MessageLine(state.message)
    }
}
