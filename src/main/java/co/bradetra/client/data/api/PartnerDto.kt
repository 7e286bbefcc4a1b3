/*
 * Holds one partner record for kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties and reading four integer fields through FlexibleIntSerializer.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; for example, an absent
 * display_seconds gives 10.
 */
@Serializable
data class PartnerDto(
    @Serializable(with = FlexibleIntSerializer::class) val id: Int = 0,
    val naziv: String = "",
    val opis: String = "",
    val slika: String = "",
    @SerialName("slika_url") val slikaUrl: String = "",
    val link: String = "",
    @SerialName("tip_linka") val tipLinka: String = "web",
    val status: String = "neplacen",
    @Serializable(with = FlexibleIntSerializer::class) val aktivan: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class) val redosled: Int = 0,
    @SerialName("display_seconds")
    @Serializable(with = FlexibleIntSerializer::class) val displaySeconds: Int = 10,
)
