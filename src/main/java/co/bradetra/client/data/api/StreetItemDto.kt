/*
 * Describes one street record decoded with kotlinx.serialization; every property has a default, so
 * absent JSON keys decode without error.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

/**
 * Id, lat and lng use custom serializers.
 */
@Serializable
data class StreetItemDto(
    @Serializable(FlexibleIntSerializer::class)
    val id: Int = 0,
    val naziv: String = "",
    val grad: String? = null,
    val opstina: String? = null,
    val naselje: String? = null,
    @Serializable(FlexibleDoubleSerializer::class)
    val lat: Double? = null,
    @Serializable(FlexibleDoubleSerializer::class)
    val lng: Double? = null,
    val label: String = "",
    val source: String? = null,
)
