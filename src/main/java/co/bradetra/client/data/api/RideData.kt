/*
 * Deserializes an optional RideDto, a RideDto list and ukupno, with each field falling back to its
 * default when absent.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RideData(
    val voznja: RideDto? = null,
    val voznje: List<RideDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class)
    val ukupno: Int = 0
)
