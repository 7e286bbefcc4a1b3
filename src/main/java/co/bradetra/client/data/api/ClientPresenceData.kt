/*
 * Carries one client's presence: its id, optional coordinates and an expiry in seconds, with every
 * numeric field decoded through the Flexible serializers.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields absent from the input fall back to defaults: id 0, null coordinates, 600-second expiry.
 */
@Serializable
data class ClientPresenceData(
    @SerialName("klijent_id")
    @Serializable(with = FlexibleIntSerializer::class)
    val klijentId: Int = 0,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val lat: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val lng: Double? = null,
    @SerialName("expires_after_seconds")
    @Serializable(with = FlexibleIntSerializer::class)
    val expiresAfterSeconds: Int = 600,
)
