/*
 * Serializable request body that carries optional device coordinates under the device_lat and
 * device_lng keys.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either coordinate can be left out, and it then defaults to null.
 */
@Serializable
data class ClientPresenceRequest(
    @SerialName("device_lat") @Serializable(with = FlexibleDoubleSerializer::class) val deviceLat: Double? = null,
    @SerialName("device_lng") @Serializable(with = FlexibleDoubleSerializer::class) val deviceLng: Double? = null,
)
