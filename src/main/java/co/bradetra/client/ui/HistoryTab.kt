package co.bradetra.client.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the History tab.
@Composable
internal fun HistoryTab(state: ClientUiState) {
}
