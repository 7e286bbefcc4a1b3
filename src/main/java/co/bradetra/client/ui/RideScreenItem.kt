/*
 * Renders the ride-booking card as a lazy list item: pickup and destination address fields with
 * suggestions, their coordinates, a driver count selector with extra destination inputs, a note
 * and a submit button. Each input sends its change to a ClientViewModel method, and the card is
 * drawn from whatever ClientUiState it is given.
 */
package co.bradetra.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.RideScreenItem(
    state: ClientUiState,
    viewModel: ClientViewModel
) {
    PremiumCard {
        Text("Nova vožnja", fontSize = 20.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))

        // Typed text goes to updatePickupAdresa, while choosing a suggestion calls selectStreet
        // with the Pickup target; the destination field below uses the same pattern with the
        // Destination target.
        AddressAutocompleteField(
            "Početna lokacija",
            state.pickupAdresa,
            viewModel::updatePickupAdresa,
            state.pickupSuggestions
        ) { viewModel.selectStreet(StreetTarget.Pickup, it) }

        Spacer(Modifier.height(10.dp))
        CoordinateInfoRow("Pickup lat", state.pickupLat, "Pickup lng", state.pickupLng)

        Spacer(Modifier.height(12.dp))
        AddressAutocompleteField(
            "Destinacija",
            state.destinationAdresa,
            viewModel::updateDestinationAdresa,
            state.destinationSuggestions
        ) { viewModel.selectStreet(StreetTarget.Destination, it) }

        Spacer(Modifier.height(10.dp))
        // Blank destination coordinates are shown as a dash, while pickup coordinates are shown as
        // they are.
        CoordinateInfoRow(
            "Dest lat",
            state.destinationLat.ifBlank { "-" },
            "Dest lng",
            state.destinationLng.ifBlank { "-" }
        )

        Spacer(Modifier.height(12.dp))
        DriverCountSelector(state.driverCount, viewModel::updateDriverCount)

        if (state.driverCount > 1) {
            Spacer(Modifier.height(10.dp))
            // Entry 0 is skipped, so with driverCount 3 entries 1 and 2 get cards numbered 1 and
            // 2; a shorter list simply yields fewer cards.
            state.driverDestinations
                .drop(1)
                .take(state.driverCount - 1)
                .forEachIndexed { index, destination ->
                    DestinationInputCard(index + 1, destination, viewModel)
                    Spacer(Modifier.height(10.dp))
                }
        }

        Spacer(Modifier.height(10.dp))
        PremiumTextField("Napomena", state.napomena, viewModel::updateNapomena, singleLine = false)

        // Booking stays disabled while any ride is active or a request is loading.
        PremiumButton(
            "Zakaži vožnju",
            Icons.Filled.Navigation,
            viewModel::createRide,
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            enabled = state.activeRides.isEmpty() && !state.loading
        )
    }
}
