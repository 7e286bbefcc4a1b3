/*
 * Serializable holder whose fields all have defaults, so JSON keys that are absent decode as 0 or
 * empty strings; voznja_id is read through FlexibleIntSerializer.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelRideData(
    @SerialName("voznja_id") @Serializable(with = FlexibleIntSerializer::class) val voznjaId: Int = 0,
    val status: String = "",
    val razlog: String = "",
)
