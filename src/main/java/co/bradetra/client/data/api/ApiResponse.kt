package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

/**
 * The envelope every answer comes in. Every field has a default, so a reply missing a key still
 * decodes.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String = "",
    val data: T? = null,
)
