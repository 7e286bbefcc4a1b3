/*
 * Holds street items and a total count; missing fields decode as an empty list and zero.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StreetsData(
    val items: List<StreetItemDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val total: Int = 0
)
