/*
 * Immutable entry holding adresa, lat and lng as plain strings, plus StreetItemDto suggestions;
 * every field defaults to empty.
 */
package co.bradetra.client.ui

import co.bradetra.client.data.api.StreetItemDto

data class DestinationInput(
    val adresa: String = "",
    val lat: String = "",
    val lng: String = "",
    val suggestions: List<StreetItemDto> = emptyList(),
)
