package co.bradetra.client.ui

import co.bradetra.client.data.api.RideDto
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale

internal val CLIENT_MAP_STATUSES = setOf("u_voznji", "klijent_u_autu", "voznja_u_toku", "vozac_dolazi", "vozac_je_tu")

internal val CLIENT_FINISHED_STATUSES = setOf("zavrsena", "otkazana")

internal val SEARCHING_RIDE_STATUSES = setOf("nova", "trazimo_vozaca")

internal val CLIENT_STICKY_WAITING_STATUSES = setOf("nova", "trazimo_vozaca", "prihvacena", "vozac_dodeljen", "vozac_dolazi")

private const val RIDE_ACTION_COOLDOWN_MS = 5 * 60 * 1000L

private const val MAX_RIDE_ACTIONS_BEFORE_COOLDOWN = 3

private const val PARTNERS_REFRESH_MS = 10 * 60 * 1000L

private const val CLIENT_REFRESH_TIMEOUT_MS = 4000L

private const val CREATE_RIDE_TIMEOUT_MS = 8000L

private const val DEFAULT_PRICE_LIST_URL = "https://company.example/pravilnik/cene.html"

/**
 * Keeps only digits, '.' and '-', then caps at 16 characters, so "-44.8176s" becomes "-44.8176".
 */
internal fun String.coordinateText(): String = filter { it.isDigit() || it == '.' || it == '-' }.take(16)

/**
 * Locale.US keeps the decimal point; 44.8 and 20.46 give "44.8000000, 20.4600000". Null when
 * either value is missing.
 */
internal fun coordinateAddress(lat: Double?, lng: Double?): String? =
    if (lat != null && lng != null) String.format(Locale.US, "%.7f, %.7f", lat, lng) else null

/**
 * An out-of-range index returns an unchanged copy.
 */
internal fun <T> List<T>.updateAt(index: Int, transform: (T) -> T): List<T> =
    mapIndexed { currentIndex, item -> if (currentIndex == index) transform(item) else item }

/**
 * Ratings are clamped to 1..5, so 7 is stored as 5.
 */
internal fun List<RideDto>.updateRideRating(voznjaId: Int, ocena: Int): List<RideDto> =
    map { ride -> if (ride.id == voznjaId) ride.copy(ocena = ocena.coerceIn(1, 5)) else ride }

/**
 * Case-insensitive substring match routes the error to the password or phone field; other messages
 * are shown as they are.
 */
internal fun ClientUiState.withLoginError(message: String): ClientUiState {
    val cleanMessage = message.lowercase()
    return when {
        "lozink" in cleanMessage -> copy(message = "Pogrešna lozinka", passwordError = "Pogrešna lozinka")
        "telefon" in cleanMessage -> copy(message = "Pogrešan telefon", phoneError = "Pogrešan telefon")
        else -> copy(message = message)
    }
}

/**
 * A null activeRide does not count as active.
 */
internal fun ClientUiState.hasActiveOrScheduledRide(): Boolean =
    activeRides.any { ride -> ride.status !in CLIENT_FINISHED_STATUSES } ||
        activeRide?.status?.let { status -> status !in CLIENT_FINISHED_STATUSES } == true

internal fun ClientUiState.withClearedRideForm(): ClientUiState =
    copy(
        destinations = listOf(DestinationInput()),
        pickup = "",
        pickupLat = "",
        pickupLng = "",
        napomena = "",
        brojPutnika = 1,
        streetQuery = "",
        pickupSuggestions = emptyList(),
        streetSuggestions = emptyList(),
    )

/**
 * Timeouts get their own text; HTTP errors prefer the server's "message" and fall back to the
 * status code.
 */
internal fun Throwable.safeMessage(): String {
    return when (this) {
        is IOException -> "Nema veze sa serverom. Proveri internet."
        is TimeoutCancellationException -> "Server sporo odgovara. Pokušaj ponovo."
        is HttpException -> apiErrorMessage() ?: "Server je vratio grešku ${code()}."
        else -> message ?: "Došlo je do greške."
    }
}

/**
 * Null for an empty body, non-JSON or a blank "message", so callers always have a fallback.
 */
private fun HttpException.apiErrorMessage(): String? {
    val body = response()?.errorBody()?.string().orEmpty()
    if (body.isBlank()) return null
    return try {
        JSONObject(body).optString("message").ifBlank { null }
    } catch (e: Throwable) {
        null
    }
}
