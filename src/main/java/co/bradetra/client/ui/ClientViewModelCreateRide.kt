/*
 * Builds a ride-creation request from pickup, destination and UI state values, then sends it
 * through the view model's repository and returns the result of createRide.
 */
package co.bradetra.client.ui

import co.bradetra.client.data.api.CreateRideRequest
import co.bradetra.client.data.api.RideDestinationRequest

/**
 * A null pickup address is sent as an empty string, but the destination address is passed as
 * given. The note is trimmed, and a blank note becomes null, so "  " is sent as null.
 */
internal suspend fun ClientViewModel.createRideRequest(
    pickupLat: Double,
    pickupLng: Double,
    pickupAddress: String?,
    destinationLat: Double?,
    destinationLng: Double?,
    destinationAddress: String?,
    state: ClientUiState,
    destinations: List<RideDestinationRequest>,
    requestKey: String
) = repository.createRide(
    CreateRideRequest(
        pickupLat = pickupLat,
        pickupLng = pickupLng,
        pickupAdresa = pickupAddress.orEmpty(),
        destinationLat = destinationLat,
        destinationLng = destinationLng,
        destinationAdresa = destinationAddress,
        brojVozaca = state.driverCount,
        destinacije = destinations,
        napomena = state.napomena.trim().ifBlank { null },
        requestKey = requestKey
    )
)
