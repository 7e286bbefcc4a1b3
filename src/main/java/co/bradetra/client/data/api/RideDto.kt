package co.bradetra.client.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO vožnje.
 *
 * Numerička polja idu kroz `Flexible*` serializere.
 */
@Serializable
data class RideDto(
    @Serializable(with = FlexibleIntSerializer::class)
    val id: Int = 0,

    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("klijent_id") val klijentId: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("vozac_id") val vozacId: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("grupa_id") val grupaId: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("broj_vozaca") val brojVozaca: Int = 1,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("redni_broj_vozaca") val redniBrojVozaca: Int = 1,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("grupa_broj_vozaca") val grupaBrojVozaca: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("grupa_ukupno_voznji") val grupaUkupnoVoznji: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("grupa_dodeljeno_voznji") val grupaDodeljenoVoznji: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("grupa_zavrseno_voznji") val grupaZavrsenoVoznji: Int? = null,
    @SerialName("client_status") val clientStatus: String? = null,

    val status: String = "",

    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("pickup_lng") val pickupLng: Double? = null,
    @SerialName("pickup_adresa") val pickupAdresa: String? = null,

    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("destination_lat") val destinationLat: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("destination_lng") val destinationLng: Double? = null,
    @SerialName("destination_adresa") val destinationAdresa: String? = null,

    val napomena: String? = null,

    // Vozač info
    @SerialName("vozac_ime") val vozacIme: String? = null,
    @SerialName("vozac_prezime") val vozacPrezime: String? = null,
    @SerialName("vozac_telefon") val vozacTelefon: String? = null,
    @SerialName("vozac_slika_url") val vozacSlikaUrl: String? = null,
    @SerialName("vozac_safe_driver_licenca") val vozacBradeTraLicenca: String? = null,
    @SerialName("vozac_marka_vozila") val vozacMarkaVozila: String? = null,
    @SerialName("vozac_model_vozila") val vozacModelVozila: String? = null,
    @SerialName("vozac_registarski_broj") val vozacRegistarskiBroj: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vozac_prosecna_ocena") val vozacProsecnaOcena: Double? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("vozac_broj_ocena") val vozacBrojOcena: Int? = null,

    // GPS lokacija vozača
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vozac_lat") val vozacLat: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vozac_lng") val vozacLng: Double? = null,
    @SerialName("vozac_location_at") val vozacLocationAt: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vozac_location_accuracy") val vozacLocationAccuracy: Double? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("vozac_battery_level") val vozacBatteryLevel: Int? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vozac_gps_accuracy") val vozacGpsAccuracy: Double? = null,
    @SerialName("status_vozaca") val vozacStatusVozaca: String? = null,

    // Cena
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("ukupna_cena") val ukupnaCena: Double? = null,
    // KM vrednosti
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("predjena_km") val predjenaKm: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("gps_km") val gpsKm: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("vazdusna_km") val vazdusnaKm: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("procenjena_km") val procenjenaKm: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    @SerialName("google_km") val googleKm: Double? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("ocena_vozaca") val ocenaVozaca: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("trajanje_sekundi") val trajanjeSekundi: Int? = null,

    // Zakazano vreme; null = nije zakazana.
    @SerialName("vreme_zakazivanja") val vremeZakazivanja: String? = null,

    @SerialName("created_at") val createdAt: String? = null
)
