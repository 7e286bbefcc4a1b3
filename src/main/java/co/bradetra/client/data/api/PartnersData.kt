/*
 * Wraps the partner list payload; missing keys decode to an empty list, a count of zero and a null
 * fallback entry.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

/**
 * ukupno is decoded on its own and never compared with partneri.size.
 */
@Serializable
data class PartnersData(
    val partneri: List<PartnerDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class)
    val ukupno: Int = 0,
    val fallback: PartnerFallbackDto? = null
)
