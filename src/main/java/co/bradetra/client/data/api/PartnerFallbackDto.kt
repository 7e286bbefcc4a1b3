/*
 * Describes one partner entry read from JSON with kotlinx.serialization; every property has a
 * default, so any key missing from the payload takes the built-in value instead of failing the
 * decode.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case keys map onto properties through SerialName, and display_seconds is decoded with
 * FlexibleIntSerializer instead of the standard Int decoder.
 */
@Serializable
data class PartnerFallbackDto(
    val naziv: String = "Sample App Plus",
    val opis: String = "www.sample-app.example",
    @SerialName("slika_url")
    val slikaUrl: String = "https://sample-app.example/assets/img/logo.png",
    val link: String = "https://www.sample-app.example",
    @SerialName("tip_linka")
    val tipLinka: String = "web",
    @SerialName("display_seconds")
    @Serializable(with = FlexibleIntSerializer::class)
    val displaySeconds: Int = 10
)
