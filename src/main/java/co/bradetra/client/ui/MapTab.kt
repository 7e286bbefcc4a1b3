package co.bradetra.client.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the Map tab.
@Composable
internal fun MapTab(state: ClientUiState, viewModel: ClientViewModel) {
}
