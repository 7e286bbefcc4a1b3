package co.bradetra.client.data.api

import kotlinx.serialization.Serializable

/**
 * A missing "verzija" key decodes to null.
 */
@Serializable
data class AppVersionData(
    val verzija: AppVersionDto? = null,
)
