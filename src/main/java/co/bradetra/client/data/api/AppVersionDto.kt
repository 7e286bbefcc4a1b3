/*
 * Holds one app's version record, decoded by kotlinx.serialization from snake_case JSON keys. The
 * numeric fields go through FlexibleIntSerializer rather than the default Int decoding.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as an empty string, zero or null instead
 * of failing. forceUpdate stays an Int, so callers must compare it with a number themselves.
 */
@Serializable
data class AppVersionDto(
    @SerialName("app_name")          val appName: String = "",
    val platform: String = "",
    @SerialName("display_name")      val displayName: String? = null,
    @SerialName("current_version")   val currentVersion: String = "",
    @SerialName("current_version_code") @Serializable(with = FlexibleIntSerializer::class)
    val currentVersionCode: Int = 0,
    @SerialName("minimum_version")   val minimumVersion: String = "",
    @SerialName("minimum_version_code") @Serializable(with = FlexibleIntSerializer::class)
    val minimumVersionCode: Int = 0,
    @SerialName("force_update")      @Serializable(with = FlexibleIntSerializer::class)
    val forceUpdate: Int = 0,
    @SerialName("download_url")      val downloadUrl: String? = null,
    @SerialName("release_notes")     val releaseNotes: String? = null,
    @SerialName("checksum_sha256")   val checksumSha256: String? = null
)
