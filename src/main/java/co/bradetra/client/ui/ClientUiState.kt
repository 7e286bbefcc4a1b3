/*
 * Holds one immutable snapshot of everything the client screens show and edit: login and
 * registration form input with field errors, email verification progress, pickup and destination
 * entry with street suggestions, current and past rides, map and UI preferences, app update info,
 * partners, and ride-action cooldown counters. As a Kotlin data class, a change means building a
 * new instance with copy(), which leaves the earlier snapshot untouched.
 */
package co.bradetra.client.ui

import co.bradetra.client.BuildConfig
import co.bradetra.client.data.api.AppVersionDto
import co.bradetra.client.data.api.ClientDto
import co.bradetra.client.data.api.PartnerDto
import co.bradetra.client.data.api.PartnerFallbackDto
import co.bradetra.client.data.api.RideDto
import co.bradetra.client.data.api.StreetItemDto

/**
 * With all defaults, a new state is logged out, on the Home tab in Login mode, with rememberMe on
 * and one driver paired with one empty DestinationInput. Coordinates are kept as strings, so
 * readers must parse them. Pickup starts with preset values while destination starts empty.
 * appVersion comes from the build's version name.
 */
data class ClientUiState(
    val isLoggedIn: Boolean = false,
    val loading: Boolean = false,
    val message: String? = null,
    val client: ClientDto? = null,
    val activeRide: RideDto? = null,
    val activeRides: List<RideDto> = emptyList(),
    val lastReceiptRides: List<RideDto> = emptyList(),
    val rides: List<RideDto> = emptyList(),
    val selectedTab: ClientTab = ClientTab.Home,
    val authMode: AuthMode = AuthMode.Login,
    val rememberMe: Boolean = true,
    val showPassword: Boolean = false,
    val loginTelefonError: String? = null,
    val loginLozinkaError: String? = null,
    val logoutConfirmVisible: Boolean = false,
    val loginTelefon: String = "",
    val loginLozinka: String = "",
    val registerIme: String = "",
    val registerEmail: String = "",
    val registerMarka: String = "",
    val registerModel: String = "",
    val registerTablice: String = "",
    val verifyCode: String = "",
    val pendingVerificationClientId: Int? = null,
    val pendingVerificationEmail: String? = null,
    val pickupAdresa: String = "",
    val pickupLat: String = "44.8125",
    val pickupLng: String = "20.4612",
    val destinationAdresa: String = "",
    val destinationLat: String = "",
    val destinationLng: String = "",
    val driverCount: Int = 1,
    val driverDestinations: List<DestinationInput> = listOf(DestinationInput()),
    val napomena: String = "",
    val pickupSuggestions: List<StreetItemDto> = emptyList(),
    val destinationSuggestions: List<StreetItemDto> = emptyList(),
    val mapDark: Boolean = false,
    val uiPreferences: ClientUiPreferences = ClientUiPreferences(),
    val vehiclePhotoUri: String? = null,
    val appVersion: String = BuildConfig.VERSION_NAME,
    val updateVersion: AppVersionDto? = null,
    val priceListUrl: String = "https://rides.example/pravilnik/cene.html",
    val partners: List<PartnerDto> = emptyList(),
    val partnersFallback: PartnerFallbackDto? = null,
    val partnersLoading: Boolean = false,
    val partnersRefreshToken: Long = 0,
    val rideActionAttempts: Int = 0,
    val rideCooldownUntilMs: Long = 0,
    val rideCooldownRemainingSeconds: Int = 0,
    val debugEvents: List<String> = emptyList()
)
