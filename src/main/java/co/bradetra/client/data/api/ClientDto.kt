/*
 * Holds one client record decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and decoding the integer fields through FlexibleIntSerializer.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes to 0, an empty string or null instead of
 * failing; poeni alone of the integers stays null.
 */
@Serializable
data class ClientDto(
    @Serializable(with = FlexibleIntSerializer::class) val id: Int = 0,
    val ime: String = "",
    val telefon: String = "",
    val email: String? = null,
    @SerialName("marka_vozila") val markaVozila: String? = null,
    @SerialName("model_vozila") val modelVozila: String? = null,
    @SerialName("registarski_broj") val registarskiBroj: String? = null,
    @SerialName("status_klijenta") val statusKlijenta: String? = null,
    @SerialName("email_verifikovan") @Serializable(with = FlexibleIntSerializer::class) val emailVerifikovan: Int = 0,
    @SerialName("telefon_verifikovan") @Serializable(with = FlexibleIntSerializer::class) val telefonVerifikovan: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class) val poeni: Int? = null,
)
