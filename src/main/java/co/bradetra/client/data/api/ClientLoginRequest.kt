/*
 * Serializable login request carrying phone, password and device name, plus optional device
 * coordinates under snake_case JSON keys.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both coordinates default to null and use FlexibleDoubleSerializer rather than the standard
 * Double serializer.
 */
@Serializable
data class ClientLoginRequest(
    val telefon: String,
    val lozinka: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_lat") @Serializable(with = FlexibleDoubleSerializer::class) val deviceLat: Double? = null,
    @SerialName("device_lng") @Serializable(with = FlexibleDoubleSerializer::class) val deviceLng: Double? = null,
)
