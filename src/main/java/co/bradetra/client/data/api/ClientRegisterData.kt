/*
 * Holds a client registration response; every field has a default, so JSON keys missing from the
 * payload decode to zero, false, empty or null.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * klijentId is decoded through FlexibleIntSerializer rather than the default Int serializer.
 */
@Serializable
data class ClientRegisterData(
    @SerialName("klijent_id") @Serializable(with = FlexibleIntSerializer::class) val klijentId: Int = 0,
    @SerialName("email_sent") val emailSent: Boolean = false,
    @SerialName("requires_verification") val requiresVerification: Boolean = false,
    val token: String = "",
    val klijent: ClientDto? = null,
    val telefon: String? = null,
    val email: String? = null,
)
