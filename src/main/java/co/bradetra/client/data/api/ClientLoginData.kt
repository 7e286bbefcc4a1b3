/*
 * Login response payload; a missing token decodes as empty and a missing client as null.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientLoginData(
    val token: String = "",
    val klijent: ClientDto? = null,
)
