/*
 * Carries client registration data for kotlinx.serialization, with three vehicle fields written
 * under snake_case keys.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unannotated properties serialize under their own names; for example, markaVozila becomes
 * marka_vozila.
 */
@Serializable
data class ClientRegisterRequest(
    val ime: String,
    val telefon: String,
    val email: String,
    val lozinka: String,
    @SerialName("marka_vozila") val markaVozila: String,
    @SerialName("model_vozila") val modelVozila: String,
    @SerialName("registarski_broj") val registarskiBroj: String,
)
