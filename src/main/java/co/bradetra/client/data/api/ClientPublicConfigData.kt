/*
 * Wraps ClientPublicConfigDto under a config key and uses its defaults when the key is missing.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClientPublicConfigData(
    val config: ClientPublicConfigDto = ClientPublicConfigDto(),
)
