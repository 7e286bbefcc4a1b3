/*
 * Decodes a ride-rating result from JSON, mapping snake_case keys to fields through custom Int and
 * Double serializers.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults, so decoding still succeeds: 0 for voznjaId and ocena, null for the
 * last two.
 */
@Serializable
data class RateRideData(
    @SerialName("voznja_id") @Serializable(with = FlexibleIntSerializer::class) val voznjaId: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class) val ocena: Int = 0,
    @SerialName("vozac_prosecna_ocena") @Serializable(with = FlexibleDoubleSerializer::class) val vozacProsecnaOcena: Double? = null,
    @SerialName("vozac_broj_ocena") @Serializable(with = FlexibleIntSerializer::class) val vozacBrojOcena: Int? = null
)
