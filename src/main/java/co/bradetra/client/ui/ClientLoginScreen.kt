package co.bradetra.client.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the login screen.
@Composable
internal fun ClientLoginScreen(state: ClientUiState, viewModel: ClientViewModel) {
}
