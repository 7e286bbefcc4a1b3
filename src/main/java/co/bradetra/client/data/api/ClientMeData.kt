/*
 * Wraps an optional client record; a missing klijent field decodes to null.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientMeData(
    val klijent: ClientDto? = null,
)
