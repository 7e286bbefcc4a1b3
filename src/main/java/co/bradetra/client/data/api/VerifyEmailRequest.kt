/*
 * Serializable payload with a required kod and optional telefon, klijent_id and device_name; the
 * optional fields default to null when absent.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val kod: String,
    val telefon: String? = null,
    @SerialName("klijent_id") @Serializable(with = FlexibleIntSerializer::class) val klijentId: Int? = null,
    @SerialName("device_name") val deviceName: String? = null
)
