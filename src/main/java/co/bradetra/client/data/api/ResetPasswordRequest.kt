/*
 * Serializable request body holding just the telefon string, shaped like ResendCodeRequest.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val telefon: String
)
