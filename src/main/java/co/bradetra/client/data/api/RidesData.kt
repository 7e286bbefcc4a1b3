/*
 * Decodes a rides list reply in which missing fields fall back to null, an empty list or 0, and
 * ukupno is read with FlexibleIntSerializer.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RidesData(
    val klijent: ClientDto? = null,
    val voznje: List<RideDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val ukupno: Int = 0,
)
