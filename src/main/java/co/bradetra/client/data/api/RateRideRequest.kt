/*
 * Serializes voznjaId and ocena for a rating request; neither has a default, so decoding needs
 * both keys.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RateRideRequest(
    @SerialName("voznja_id") @Serializable(with = FlexibleIntSerializer::class) val voznjaId: Int,
    @Serializable(with = FlexibleIntSerializer::class) val ocena: Int
)
