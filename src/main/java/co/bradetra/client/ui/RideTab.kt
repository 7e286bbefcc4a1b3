package co.bradetra.client.ui

import androidx.compose.runtime.Composable
import co.bradetra.client.data.api.StreetItemDto

// PLACEHOLDER: replaced by the Ride tab and the order form's parts.
@Composable
internal fun RideTab(state: ClientUiState, viewModel: ClientViewModel) {
}

@Composable
internal fun AddressAutocompleteField(label: String, value: String, onValueChange: (String) -> Unit, suggestions: List<StreetItemDto>, onSelect: (StreetItemDto) -> Unit) {
}

@Composable
internal fun CoordinateInfoRow(label1: String, value1: String, label2: String, value2: String) {
}

@Composable
internal fun DriverCountSelector(count: Int, onChange: (Int) -> Unit) {
}

@Composable
internal fun DestinationInputCard(number: Int, destination: DestinationInput, viewModel: ClientViewModel) {
}
