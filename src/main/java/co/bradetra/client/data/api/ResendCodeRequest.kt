/*
 * Serializable request body carrying only the telefon string.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResendCodeRequest(
    val telefon: String
)
