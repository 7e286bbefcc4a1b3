/*
 * Serializable payload whose only field, ok, defaults to 1.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmptyRequest(@Serializable(with = FlexibleIntSerializer::class) val ok: Int = 1)
