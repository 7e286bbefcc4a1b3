/*
 * Serializable request body in which voznjaId, written as voznja_id, must be given, while razlog
 * and request_key fall back to defaults.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default encodeDefaults=false, an unchanged razlog or a null
 * requestKey is left out of the encoded JSON.
 */
@Serializable
data class CancelRideRequest(
    @SerialName("voznja_id") @Serializable(with = FlexibleIntSerializer::class) val voznjaId: Int,
    val razlog: String = "Otkazano iz Safe Driver Klijent aplikacije",
    @SerialName("request_key") val requestKey: String? = null,
)
