/*
 * Holds a ride destination as the JSON fields destination_lat, destination_lng and
 * destination_adresa. Each field is optional and null by default, and both coordinates go through
 * FlexibleDoubleSerializer.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RideDestinationRequest(
    @SerialName("destination_lat") @Serializable(with = FlexibleDoubleSerializer::class) val destinationLat: Double? = null,
    @SerialName("destination_lng") @Serializable(with = FlexibleDoubleSerializer::class) val destinationLng: Double? = null,
    @SerialName("destination_adresa") val destinationAdresa: String? = null,
)
