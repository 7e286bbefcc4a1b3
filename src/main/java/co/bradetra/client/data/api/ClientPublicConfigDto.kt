package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Javna konfiguracija klijenta. */
@Serializable
data class ClientPublicConfigDto(
    @SerialName("klijent_cenovnik_url")
    val klijentCenovnikUrl: String = "https://pricing.example/pravilnik/cene.html",
)
