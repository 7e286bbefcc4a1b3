/*
 * Holds a ride-creation payload for kotlinx.serialization: pickup point and address, an optional
 * destination, driver count, extra destinations, note and request key.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the pickup coordinates and address are required; every other field has a default.
 * Coordinates and the driver count use custom serializers, and destinacije, napomena and
 * requestKey keep their property names as JSON keys.
 */
@Serializable
data class CreateRideRequest(
    @SerialName("pickup_lat")   @Serializable(with = FlexibleDoubleSerializer::class) val pickupLat: Double,
    @SerialName("pickup_lng")   @Serializable(with = FlexibleDoubleSerializer::class) val pickupLng: Double,
    @SerialName("pickup_adresa") val pickupAdresa: String,
    @SerialName("destination_lat")   @Serializable(with = FlexibleDoubleSerializer::class) val destinationLat: Double? = null,
    @SerialName("destination_lng")   @Serializable(with = FlexibleDoubleSerializer::class) val destinationLng: Double? = null,
    @SerialName("destination_adresa") val destinationAdresa: String? = null,
    @SerialName("broj_vozaca")  @Serializable(with = FlexibleIntSerializer::class) val brojVozaca: Int = 1,
    val destinacije:            List<RideDestinationRequest> = emptyList(),
    val napomena:               String? = null,
    @SerialName("request_key")  val requestKey: String? = null,
)
