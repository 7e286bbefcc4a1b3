/*
 * Holds the whole client screen state in one StateFlow and turns user input and server replies
 * into new copies of it. Input setters change the state at once. Login, registration,
 * verification, ride ordering, cancelling, rating and lookups run as coroutines in viewModelScope
 * that call the repository and write the outcome back. refreshData merges the profile, active-ride
 * and ride-history replies with the rides already held in the state, and from that picks which
 * rides stay active, which finished rides form a receipt and which tab opens. Ordering and
 * cancelling share one attempt counter that starts a five-minute pause once it passes three. UI
 * preferences and the vehicle photo URI live in a private SharedPreferences file and are mirrored
 * into the state.
 */
package co.bradetra.client.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import co.bradetra.client.BuildConfig
import co.bradetra.client.data.api.ClientRegisterRequest
import co.bradetra.client.data.api.PartnerFallbackDto
import co.bradetra.client.data.api.RideDto
import co.bradetra.client.data.api.RideDestinationRequest
import co.bradetra.client.data.api.StreetItemDto
import co.bradetra.client.data.repository.ClientRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Takes the Application, so permission checks, the location service and SharedPreferences work
 * without an Activity. The init block runs after every property initializer above it, so the
 * repository, the preferences and the initial state are ready when it starts.
 */
class ClientViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Its session supplies the stored token and the remembered login used to build the initial
     * state below.
     */
    internal val repository = ClientRepository(application)
    /**
     * Private file for UI preferences and the vehicle photo URI; logout removes only the photo
     * key, so colours, font and map theme survive it.
     */
    private val uiPrefs = application.getSharedPreferences("safe_driver_client_ui", Context.MODE_PRIVATE)
    /**
     * Declared before _uiState because initializers run top to bottom and the initial state copies
     * mapDark and the full preferences from this value.
     */
    private val initialUiPreferences = loadUiPreferences()
    /**
     * A non-blank stored token counts as logged in, and rememberMe is also switched on whenever
     * such a token exists, even if the remembered flag is false. The remembered phone and password
     * prefill the login form.
     */
    internal val _uiState = MutableStateFlow(
        ClientUiState(
            isLoggedIn = !repository.session.getToken().isNullOrBlank(),
            rememberMe = repository.session.getRemembered() || !repository.session.getToken().isNullOrBlank(),
            loginTelefon = repository.session.getRememberedTelefon(),
            loginLozinka = repository.session.getRememberedLozinka(),
            mapDark = initialUiPreferences.mapDark,
            uiPreferences = initialUiPreferences,
            vehiclePhotoUri = uiPrefs.getString("vehicle_photo_uri", null)
        )
    )
    /**
     * Read-only view for the UI. Every write goes through _uiState.update, which retries on
     * contention, so coroutines that each change different fields don't overwrite one another.
     */
    val uiState: StateFlow<ClientUiState> = _uiState
    /**
     * Kept per target so a new keystroke cancels the search still running for that field;
     * driver-destination searches keep no job and are not cancelled.
     */
    private var pickupSearchJob: Job? = null
    private var destinationSearchJob: Job? = null
    /**
     * Lets refresh skip a call while an earlier refresh is still running.
     */
    private var refreshJob: Job? = null
    /**
     * Set after success and after failure, so a failed load is only retried through
     * loadPublicConfig(force = true).
     */
    private var publicConfigLoaded = false
    /**
     * Zero means partners were never loaded. Otherwise it holds the time of the last load,
     * successful or not, and is also handed to the UI as partnersRefreshToken.
     */
    private var partnersLoadedAtMs = 0L

    /**
     * For a stored session: pickup is filled from the last known location, presence is announced
     * and a silent refresh starts. The public config and version check run whether or not anyone
     * is logged in.
     */
    init {
        if (_uiState.value.isLoggedIn) {
            refreshPickupFromDeviceLocation()
            announcePresence()
            refresh(silent = true)
        }
        loadPublicConfig(force = false)
        checkVersion()
    }

    /**
     * Switching tab also clears any pending message.
     */
    fun selectTab(tab: ClientTab) {
        _uiState.update { it.copy(selectedTab = tab, message = null) }
    }

    fun setAuthMode(mode: AuthMode) {
        _uiState.update { it.copy(authMode = mode, message = null) }
    }

    /**
     * Editing either login field clears that field's error mark and the shared message.
     */
    fun updateLoginTelefon(value: String) = _uiState.update { it.copy(loginTelefon = value, loginTelefonError = null, message = null) }
    fun updateLoginLozinka(value: String) = _uiState.update { it.copy(loginLozinka = value, loginLozinkaError = null, message = null) }
    fun updateRememberMe(value: Boolean) = _uiState.update { it.copy(rememberMe = value) }
    fun updateShowPassword(value: Boolean) = _uiState.update { it.copy(showPassword = value) }
    fun updateRegisterIme(value: String) = _uiState.update { it.copy(registerIme = value) }
    fun updateRegisterEmail(value: String) = _uiState.update { it.copy(registerEmail = value) }
    fun updateRegisterMarka(value: String) = _uiState.update { it.copy(registerMarka = value) }
    fun updateRegisterModel(value: String) = _uiState.update { it.copy(registerModel = value) }
    /**
     * Plates are kept upper case as typed, e.g. "bg123" becomes "BG123".
     */
    fun updateRegisterTablice(value: String) = _uiState.update { it.copy(registerTablice = value.uppercase()) }
    /**
     * Keeps digits only, at most six, e.g. "12a 345-67" becomes "123456"; verifyEmail relies on
     * this cap.
     */
    fun updateVerifyCode(value: String) = _uiState.update { it.copy(verifyCode = value.filter(Char::isDigit).take(6)) }
    /**
     * coordinateText drops every character other than digits, dots and minus signs and keeps at
     * most 16 characters.
     */
    fun updatePickupLat(value: String) = _uiState.update { it.copy(pickupLat = value.coordinateText()) }
    fun updatePickupLng(value: String) = _uiState.update { it.copy(pickupLng = value.coordinateText()) }
    fun updateDestinationLat(value: String) = _uiState.update { it.copy(destinationLat = value.coordinateText()) }
    fun updateDestinationLng(value: String) = _uiState.update { it.copy(destinationLng = value.coordinateText()) }
    fun updateNapomena(value: String) = _uiState.update { it.copy(napomena = value) }

    /**
     * Unlike the destination, the pickup keeps its coordinates while its text is edited.
     */
    fun updatePickupAdresa(value: String) {
        _uiState.update { it.copy(pickupAdresa = value) }
        searchStreets(StreetTarget.Pickup, value)
    }

    /**
     * Typed text no longer matches the earlier point, so the destination coordinates are cleared;
     * selectStreet or setDestinationFromMap fills them again. createRide still accepts a
     * destination without coordinates.
     */
    fun updateDestinationAdresa(value: String) {
        _uiState.update {
            it.copy(
                destinationAdresa = value,
                destinationLat = "",
                destinationLng = "",
                destinationSuggestions = emptyList()
            )
        }
        searchStreets(StreetTarget.Destination, value)
    }

    /**
     * A map tap sets the destination at once with a coordinate label, then asks the server for the
     * nearest street. If a street comes back, its label replaces the coordinate text; a failed or
     * empty reply leaves the coordinate label in place.
     */
    fun setDestinationFromMap(lat: Double, lng: Double) {
        val address = coordinateAddress(lat, lng).orEmpty()
        _uiState.update {
            it.copy(
                destinationAdresa = address,
                destinationLat = "%.7f".format(Locale.US, lat),
                destinationLng = "%.7f".format(Locale.US, lng),
                destinationSuggestions = emptyList(),
                message = "Destinacija izabrana na mapi: $address"
            )
        }
        viewModelScope.launch {
            runCatching { repository.nearestStreet(lat, lng) }
                .onSuccess { response ->
                    val street = response.data?.items?.firstOrNull()
                    if (street != null) {
                        // Streets with a blank label fall back to naziv.
                        val label = street.label.ifBlank { street.naziv }
                        _uiState.update {
                            it.copy(
                                destinationAdresa = label,
                                destinationLat = "%.7f".format(Locale.US, lat),
                                destinationLng = "%.7f".format(Locale.US, lng),
                                message = "Destinacija izabrana na mapi: $label"
                            )
                        }
                    }
                }
        }
    }

    /**
     * Newest event first, each prefixed with a HH:mm:ss stamp; the list is cut to the 20 latest,
     * so a 21st event drops the oldest.
     */
    private fun addDebugEvent(event: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        _uiState.update { it.copy(debugEvents = (listOf("$stamp $event") + it.debugEvents).take(20)) }
    }

    /**
     * Rounds up, so any part of a second counts as a whole one: 1500 ms left gives (1500 + 999) /
     * 1000 = 2. Returns 0 when no pause is set or it has passed.
     */
    private fun cooldownSeconds(now: Long = System.currentTimeMillis()): Int {
        val remaining = _uiState.value.rideCooldownUntilMs - now
        return if (remaining > 0) ((remaining + 999L) / 1000L).toInt() else 0
    }

    /**
     * Meant to be called repeatedly while a pause is shown. Once the deadline has passed, the
     * counter, the deadline and the shown seconds are reset together; before that only the shown
     * seconds change.
     */
    fun tickRideCooldown() {
        val seconds = cooldownSeconds()
        _uiState.update { state ->
            if (seconds <= 0 && state.rideCooldownUntilMs > 0L) {
                state.copy(rideActionAttempts = 0, rideCooldownUntilMs = 0L, rideCooldownRemainingSeconds = 0)
            } else {
                state.copy(rideCooldownRemainingSeconds = seconds)
            }
        }
    }

    // More than three ride actions in a row start a five-minute pause.
    private fun registerRideActionAttempt(): Boolean {
        val now = System.currentTimeMillis()
        // While a pause runs, the action is refused and the counter does not move.
        val blockedSeconds = cooldownSeconds(now)
        if (blockedSeconds > 0) {
            _uiState.update { it.copy(loading = false, rideCooldownRemainingSeconds = blockedSeconds) }
            showMessage("Previše zahteva. Sačekaj ${blockedSeconds}s pre novog zakazivanja.")
            addDebugEvent("ride-action blocked cooldown=${blockedSeconds}s")
            return false
        }
        // The counter has no time window: it only returns to zero when a pause starts here or when
        // tickRideCooldown clears an ended pause. Three actions pass; the fourth gives 4 > 3,
        // which starts the pause, sets the deadline to now + 300000 ms and refuses that action.
        val attempts = _uiState.value.rideActionAttempts + 1
        if (attempts > MAX_RIDE_ACTIONS_BEFORE_COOLDOWN) {
            _uiState.update {
                it.copy(
                    loading = false,
                    rideActionAttempts = 0,
                    rideCooldownUntilMs = now + RIDE_ACTION_COOLDOWN_MS,
                    rideCooldownRemainingSeconds = 5 * 60,
                    message = "Previše zakazivanja i otkazivanja. Pauza 5 minuta."
                )
            }
            addDebugEvent("ride-action cooldown started")
            return false
        }
        // An allowed action stores the new count and clears the countdown shown.
        _uiState.update { it.copy(rideActionAttempts = attempts, rideCooldownRemainingSeconds = 0) }
        return true
    }

    /**
     * The count is held to 1..4, e.g. 7 becomes 4 and 0 becomes 1. The destination list is padded
     * with empty entries up to the count, and take then drops entries beyond it, so lowering the
     * count discards them.
     */
    fun updateDriverCount(value: Int) {
        val count = value.coerceIn(1, 4)
        _uiState.update { state ->
            val current = state.driverDestinations.toMutableList()
            while (current.size < count) current.add(DestinationInput())
            // When going above one driver and slot 0 is still blank, the main destination form is
            // copied into it.
            if (count > 1 && current.firstOrNull().let { it?.adresa.isNullOrBlank() } && state.destinationAdresa.isNotBlank()) {
                current[0] = DestinationInput(state.destinationAdresa, state.destinationLat, state.destinationLng, state.destinationSuggestions)
            }
            state.copy(driverCount = count, driverDestinations = current.take(count))
        }
    }

    /**
     * updateAt leaves the list as it was when the index is out of range, and the suggestion search
     * still runs for that index.
     */
    fun updateDriverDestinationAddress(index: Int, value: String) {
        _uiState.update { state ->
            state.copy(driverDestinations = state.driverDestinations.updateAt(index) { it.copy(adresa = value) })
        }
        searchDriverDestination(index, value)
    }

    fun updateDriverDestinationLat(index: Int, value: String) {
        _uiState.update { state ->
            state.copy(driverDestinations = state.driverDestinations.updateAt(index) { it.copy(lat = value.coordinateText()) })
        }
    }

    fun updateDriverDestinationLng(index: Int, value: String) {
        _uiState.update { state ->
            state.copy(driverDestinations = state.driverDestinations.updateAt(index) { it.copy(lng = value.coordinateText()) })
        }
    }

    /**
     * Both fields are checked locally first and each blank one gets its own error mark. The state
     * is read before launch, so the request uses the values present at the moment of the call.
     */
    fun login() {
        val state = _uiState.value
        if (state.loginTelefon.isBlank() || state.loginLozinka.isBlank()) {
            _uiState.update {
                it.copy(
                    message = "Telefon i lozinka su obavezni.",
                    loginTelefonError = if (state.loginTelefon.isBlank()) "Unesi telefon" else null,
                    loginLozinkaError = if (state.loginLozinka.isBlank()) "Unesi lozinku" else null
                )
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null, loginTelefonError = null, loginLozinkaError = null) }
            runCatching {
                repository.login(state.loginTelefon, state.loginLozinka, state.rememberMe)
            }.onSuccess {
                // On success presence is announced and a silent refresh starts. This happens after
                // loading was set to false, so refresh does not skip it.
                if (it.success) {
                    _uiState.update { current ->
                        current.copy(
                            loading = false,
                            isLoggedIn = true,
                            client = it.data?.klijent,
                            message = "Prijava uspešna."
                        )
                    }
                    announcePresence()
                    refresh(silent = true)
                } else {
                    // A reply with success false goes through withLoginError, which may put the
                    // message on the phone or password field.
                    _uiState.update { current -> current.withLoginError(it.message).copy(loading = false) }
                }
            }.onFailure {
                // An exception whose message contains "verifik" (any case) moves to the Verify
                // screen instead of marking a field, with no pending email known.
                val message = it.safeMessage()
                _uiState.update { current ->
                    if (message.contains("verifik", ignoreCase = true)) {
                        current.copy(
                            loading = false,
                            message = message,
                            authMode = AuthMode.Verify,
                            pendingVerificationEmail = null
                        )
                    } else {
                        current.withLoginError(message).copy(loading = false)
                    }
                }
            }
        }
    }

    /**
     * Registration reuses the login phone and password fields. Vehicle make, model and plates are
     * optional; every field except the password is trimmed.
     */
    fun register() {
        val state = _uiState.value
        if (state.registerIme.isBlank() || state.loginTelefon.isBlank() || state.registerEmail.isBlank() || state.loginLozinka.isBlank()) {
            showMessage("Ime, telefon, email i lozinka su obavezni.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching {
                repository.register(
                    ClientRegisterRequest(
                        ime = state.registerIme.trim(),
                        telefon = state.loginTelefon.trim(),
                        email = state.registerEmail.trim(),
                        lozinka = state.loginLozinka,
                        markaVozila = state.registerMarka.trim(),
                        modelVozila = state.registerModel.trim(),
                        registarskiBroj = state.registerTablice.trim()
                    )
                )
            }.onSuccess {
                // A successful reply switches to Verify. The client id is stored only when it is
                // above zero, and the reply's email is preferred over the typed one.
                if (it.success) {
                    _uiState.update { current ->
                        current.copy(
                            loading = false,
                            authMode = AuthMode.Verify,
                            verifyCode = "",
                            pendingVerificationClientId = it.data?.klijentId?.takeIf { id -> id > 0 },
                            pendingVerificationEmail = it.data?.email ?: state.registerEmail.trim(),
                            message = it.message.ifBlank { "Unesi kod koji je poslat na email." }
                        )
                    }
                } else {
                    _uiState.update { current -> current.copy(loading = false, message = it.message) }
                }
            }.onFailure {
                // A failure mentioning "email" or "registrovan" is treated as an account awaiting
                // a code. The screen moves to Verify with the typed email, so the user can resend
                // the code; any other failure only shows its message.
                val message = it.safeMessage()
                _uiState.update { current ->
                    if (message.contains("email", ignoreCase = true) || message.contains("registrovan", ignoreCase = true)) {
                        current.copy(
                            loading = false,
                            authMode = AuthMode.Verify,
                            verifyCode = "",
                            pendingVerificationEmail = state.registerEmail.trim(),
                            message = "$message Proveri email ili klikni Pošalji ponovo."
                        )
                    } else {
                        current.copy(loading = false, message = message)
                    }
                }
            }
        }
    }

    /**
     * The server's reply message is shown whether the reset succeeded or not.
     */
    fun requestPasswordReset() {
        val phone = _uiState.value.loginTelefon
        if (phone.isBlank()) {
            showMessage("Unesi telefon za reset lozinke.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching { repository.requestPasswordReset(phone) }
                .onSuccess { response -> _uiState.update { it.copy(loading = false, message = response.message) } }
                .onFailure { error -> _uiState.update { it.copy(loading = false, message = error.safeMessage()) } }
        }
    }

    /**
     * updateVerifyCode caps the code at six digits, so this check only passes with exactly six.
     * The pending client id may be null, for example after the login path switched to Verify.
     */
    fun verifyEmail() {
        val state = _uiState.value
        if (state.verifyCode.length < 6) {
            showMessage("Unesi verifikacioni kod.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching { repository.verifyEmail(state.verifyCode, state.loginTelefon, state.pendingVerificationClientId) }
                .onSuccess { response ->
                    _uiState.update {
                        // Only a successful reply with a non-blank token logs the user in. Any
                        // other reply, including success false, returns to Login, clears the
                        // pending verification data and shows the server text or a prompt to sign
                        // in.
                        val tokenReady = response.success && response.data?.token?.isNotBlank() == true
                        if (tokenReady) {
                            it.copy(
                                loading = false,
                                isLoggedIn = true,
                                client = response.data?.klijent,
                                verifyCode = "",
                                pendingVerificationClientId = null,
                                pendingVerificationEmail = null,
                                authMode = AuthMode.Login,
                                message = response.message.ifBlank { "Email je potvrđen." }
                            )
                        } else {
                            it.copy(
                                loading = false,
                                authMode = AuthMode.Login,
                                verifyCode = "",
                                pendingVerificationClientId = null,
                                pendingVerificationEmail = null,
                                message = response.message.ifBlank { "Email je potvrđen. Sada se prijavi." }
                            )
                        }
                    }
                    // Repeated outside update so presence and refresh start only after the state
                    // says logged in; refresh returns early otherwise.
                    if (response.success && response.data?.token?.isNotBlank() == true) {
                        announcePresence()
                        refresh(silent = true)
                    }
                }
                .onFailure { error -> _uiState.update { it.copy(loading = false, message = error.safeMessage()) } }
        }
    }

    /**
     * The logged-in client's phone takes priority over the login form.
     */
    fun resendCode() {
        val phone = _uiState.value.client?.telefon ?: _uiState.value.loginTelefon
        if (phone.isBlank()) {
            showMessage("Nema telefona za slanje koda.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching { repository.resendCode(phone) }
                .onSuccess { response -> _uiState.update { it.copy(loading = false, message = response.message) } }
                .onFailure { error -> _uiState.update { it.copy(loading = false, message = error.safeMessage()) } }
        }
    }

    /**
     * Skipped when logged out, when a silent call meets another running operation, or while a
     * refresh job is active. A non-silent call made during a running refresh is dropped too, not
     * queued.
     */
    fun refresh(silent: Boolean = false) {
        if (!_uiState.value.isLoggedIn || (silent && _uiState.value.loading)) return
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { refreshData(silent) }
    }

    /**
     * Only a non-silent refresh shows the loading state and clears the message.
     */
    private suspend fun refreshData(silent: Boolean) {
        if (!silent) {
            _uiState.update {
                it.copy(
                    loading = true,
                    message = null,
                )
            }
        }
        // The three calls run one after another, each capped at 4000 ms, so a full run can last
        // about 12 s. A timeout gives a successful Result holding null; an exception gives a
        // failed Result.
        val meResult = runCatching { withTimeoutOrNull(CLIENT_REFRESH_TIMEOUT_MS) { fetchMe() } }
        val activeResult = runCatching {
            withTimeoutOrNull(CLIENT_REFRESH_TIMEOUT_MS) { fetchActiveRide() }
        }
        val ridesResult = runCatching {
            withTimeoutOrNull(CLIENT_REFRESH_TIMEOUT_MS) { fetchRides() }
        }
        // Only one message is kept, chosen in this order: exceptions from the profile, active-ride
        // and history calls; then, for non-silent refreshes only, any timeout; then a success
        // false reply in the same call order.
        val error = when {
            meResult.isFailure -> meResult.exceptionOrNull()?.safeMessage()
            activeResult.isFailure -> activeResult.exceptionOrNull()?.safeMessage()
            ridesResult.isFailure -> ridesResult.exceptionOrNull()?.safeMessage()
            !silent && listOf(meResult, activeResult, ridesResult).any { it.getOrNull() == null } -> "Server sporo odgovara. Pokusavam ponovo."
            meResult.getOrNull()?.success == false -> meResult.getOrNull()?.message
            activeResult.getOrNull()?.success == false -> activeResult.getOrNull()?.message
            ridesResult.getOrNull()?.success == false -> ridesResult.getOrNull()?.message
            else -> null
        }
        val me = meResult.getOrNull()
        val active = activeResult.getOrNull()
        val rides = ridesResult.getOrNull()
        val currentBeforeUpdate = _uiState.value
        // The previous history is kept when the history call failed or timed out.
        val allRides = rides?.data?.voznje ?: currentBeforeUpdate.rides
        // The rides the state already holds, from the list or else the single activeRide. The
        // comparisons below match server data against these by id or by group id.
        val streamRides = currentBeforeUpdate.activeRides.ifEmpty { listOfNotNull(currentBeforeUpdate.activeRide) }
        val streamIds = streamRides.map { it.id }.toSet()
        val streamGroups = streamRides.mapNotNull { it.grupaId }.toSet()
        // The list form is used when present, and the single ride only when the list is null; an
        // empty list stays empty. Null means the call failed or timed out.
        val apiActiveRides = active?.data?.voznje ?: active?.data?.voznja?.let { listOf(it) }
        // True when the history shows one of the held rides, or a ride of the same group, as
        // finished or cancelled.
        val apiSawFinishedWithoutActiveList = allRides.any {
            it.status in CLIENT_FINISHED_STATUSES &&
                (it.id in streamIds || (it.grupaId != null && it.grupaId in streamGroups))
        }
        // Example: the state holds ride 12 with status "trazimo_vozaca", the server answers with
        // no active rides and the history lacks ride 12. The filter below is empty, the server did
        // answer, and 12 has a waiting status, so it is kept.
        val activeRides = when {
            !apiActiveRides.isNullOrEmpty() -> apiActiveRides
            apiSawFinishedWithoutActiveList -> emptyList()
            // Ako API ne vrati aktivne vožnje, zadrži nezavršene vožnje iz stream liste.
            streamRides.isNotEmpty() -> {
                allRides.filter {
                    it.status !in CLIENT_FINISHED_STATUSES &&
                        (it.id in streamIds || (it.grupaId != null && it.grupaId in streamGroups))
                }.ifEmpty {
                    // Bez odgovora servera zadrži stream listu; uz odgovor samo ako neka vožnja još čeka.
                    if (active != null) {
                        if (streamRides.any { it.status in CLIENT_STICKY_WAITING_STATUSES }) streamRides else emptyList()
                    } else {
                        streamRides
                    }
                }
            }
            else -> emptyList()
        }
        // Only rides with status "zavrsena" qualify, cancelled ones do not, and only when the
        // server answered and no ride stays active; these become the receipt.
        val finishedStreamRides = if (streamRides.isNotEmpty() && active != null && activeRides.isEmpty()) {
            allRides.filter { ride ->
                ride.status == "zavrsena" &&
                    (ride.id in streamIds || (ride.grupaId != null && ride.grupaId in streamGroups))
            }
        } else {
            emptyList()
        }
        // Active rides clear the receipt. Newly finished rides replace it, and otherwise the old
        // receipt is kept only while the Ride tab is open.
        val receiptRides = when {
            activeRides.isNotEmpty() -> emptyList()
            finishedStreamRides.isNotEmpty() -> finishedStreamRides
            currentBeforeUpdate.selectedTab == ClientTab.Ride -> currentBeforeUpdate.lastReceiptRides
            else -> emptyList()
        }
        val oldActive = currentBeforeUpdate.activeRide

        // Samo prihvaćena/dodijeljena vožnja otvara mapu.
        val waitingRide = activeRides.firstOrNull { ride ->
            ride.vozacId != null && ride.status in CLIENT_MAP_STATUSES
        }
        // The ride counts as newly accepted only if its stream copy had no driver yet or was
        // still searching for one, so the message fires once, on that change.
        val acceptedRide = activeRides.firstOrNull { ride ->
            val streamRide = streamRides.firstOrNull { it.id == ride.id }
                ?: streamRides.firstOrNull { it.grupaId != null && it.grupaId == ride.grupaId }
            // A driver-held ride counts as newly accepted when its held copy, found by id or else
            // by group, had no driver or was still searching. Example: held ride 5 has status
            // "nova" and no driver, the server returns ride 5 as "vozac_dolazi" with a driver id,
            // so it matches. A second refresh no longer does.
            ride.vozacId != null &&
                (streamRide?.vozacId == null || streamRide.status in SEARCHING_RIDE_STATUSES) &&
                ride.status !in SEARCHING_RIDE_STATUSES
        }
        // The driver's license is named in the message when present.
        val acceptedMessage = acceptedRide?.let { ride ->
            val license = ride.vozacBradeTraLicenca.orEmpty().trim()
            if (license.isNotBlank()) {
                "Vozač sa licencom $license je primio vašu vožnju."
            } else {
                "Vozač je primio vašu vožnju."
            }
        }
        // The Map tab opens when a driver-held ride in a map status differs in id or status from
        // the previous activeRide, so an unchanged ride does not pull the user back there. The
        // Ride tab opens when held rides just finished.
        val nextTab = when {
            waitingRide != null && (
                oldActive?.id != waitingRide.id ||
                    oldActive.status != waitingRide.status
                ) -> ClientTab.Map
            streamRides.isNotEmpty() &&
                active != null &&
                activeRides.isEmpty() &&
                finishedStreamRides.isNotEmpty() -> ClientTab.Ride
            else -> currentBeforeUpdate.selectedTab
        }
        // The accepted message wins even during a silent refresh. A silent refresh otherwise keeps
        // the current message, and a loud one shows the chosen error or clears it with null.
        _uiState.update { current ->
            val newActiveRide = activeRides.firstOrNull()
            current.copy(
                loading = false,
                message = when {
                    acceptedMessage != null -> acceptedMessage
                    silent -> current.message
                    else -> error
                },
                // A profile call that failed or timed out keeps the client, as the ride list is kept.
                client = me?.data?.klijent ?: if (me == null || active?.data?.voznja != null) current.client else null,
                activeRide = newActiveRide,
                activeRides = activeRides,
                lastReceiptRides = receiptRides,
                rides = allRides,
                selectedTab = nextTab,
            )
        }
    }

    // Waits for a driver: a silent refresh after each pause, so an accepted ride reaches the state
    // and the refresh rules open the Map tab.
    private suspend fun awaitRideAssignment() {
        // Three pauses of 3000 ms, so the last check starts no sooner than 9 s after this call.
        delay(RIDE_ASSIGNMENT_PAUSE_MS)
        refreshAfterCreate()
        delay(RIDE_ASSIGNMENT_PAUSE_MS)
        refreshAfterCreateSecond()
        delay(RIDE_ASSIGNMENT_PAUSE_MS)
        refreshAfterCreateThird()
    }

    // After a 409 the server already holds a ride: a refresh loads it into the state.
    private suspend fun recoverExistingRide() {
        // Calls refreshData directly, bypassing the refresh checks, so it runs even while another
        // refresh job is active. The silent flag leaves the 409 message in place.
        refreshData(silent = true)
    }

    // The order timed out on this side only: the server is asked whether it made the ride.
    private suspend fun confirmTimedOutRide() {
        // A failed lookup is treated the same as no ride found.
        val response = runCatching { fetchActiveRide() }.getOrNull()
        // An empty list falls back to the single ride; with neither, the user is asked to order
        // again.
        val rides = response?.data?.voznje?.ifEmpty { null } ?: listOfNotNull(response?.data?.voznja)
        if (rides.isEmpty()) {
            showMessage("Vožnja nije zakazana. Pokušaj ponovo.")
            return
        }
        _uiState.update { it.copy(activeRide = rides.first(), activeRides = rides, message = "U PROCESU DODELE VOZAČA") }
        awaitRideAssignment()
    }

    /**
     * Fire-and-forget: the result and any error are ignored.
     */
    private fun announcePresence() {
        if (!_uiState.value.isLoggedIn) return
        viewModelScope.launch {
            runCatching { repository.presence() }
        }
    }

    fun createRide() {
        // Only the coordinates are filled from the device, so a blank pickup address falls back to
        // coordinate text further down.
        if (_uiState.value.pickupAdresa.isBlank()) {
            refreshPickupFromDeviceLocation()
        }
        // Read after the location fill above, so the new pickup coordinates are included.
        val state = _uiState.value
        // Taps made while another operation is loading are ignored without a message.
        if (state.loading) return
        // tickRideCooldown refreshes the seconds shown before the refusal message.
        if (state.rideCooldownUntilMs > System.currentTimeMillis()) {
            tickRideCooldown()
            showMessage("Previše brzih zahteva. Sačekaj da istekne tajmer.")
            return
        }
        // Only one booking at a time; the user must cancel first.
        if (state.activeRides.isNotEmpty()) {
            showMessage("Već imaš zakazanu vožnju. Možeš samo da je otkažeš.")
            return
        }
        val pickupLat = state.pickupLat.toDoubleOrNull()
        val pickupLng = state.pickupLng.toDoubleOrNull()
        val firstLat = state.destinationLat.toDoubleOrNull()
        val firstLng = state.destinationLng.toDoubleOrNull()
        // Typed text is preferred, then coordinate text, then an empty string, which becomes null
        // in the request.
        val pickupAddress = state.pickupAdresa.trim().ifBlank { coordinateAddress(pickupLat, pickupLng).orEmpty() }
        // May be null when the destination has neither text nor coordinates; the request is still
        // sent with null values.
        val firstAddress = state.destinationAdresa.trim().ifBlank { coordinateAddress(firstLat, firstLng) }
        // Example: with driverCount 3 the main form gives the first destination and
        // driverDestinations entries 1 and 2 give the rest. Slot 0 is skipped because the main
        // form stands for it.
        val locations = if (state.driverCount == 1) {
            listOf(RideDestinationRequest(firstLat, firstLng, firstAddress))
        } else {
            listOf(RideDestinationRequest(firstLat, firstLng, firstAddress)) + state.driverDestinations
                .drop(1)
                .take(state.driverCount - 1)
                .map { item ->
                    RideDestinationRequest(
                        destinationLat = item.lat.toDoubleOrNull(),
                        destinationLng = item.lng.toDoubleOrNull(),
                        destinationAdresa = item.adresa.trim().ifBlank { coordinateAddress(item.lat.toDoubleOrNull(), item.lng.toDoubleOrNull()) }
                    )
                }
        }
        // Only pickup coordinates are required. The check comes before registerRideActionAttempt,
        // so invalid input does not use up an attempt.
        if (pickupLat == null || pickupLng == null) {
            showMessage("Početna lokacija mora imati ispravne koordinate.")
            return
        }
        if (!registerRideActionAttempt()) return
        viewModelScope.launch {
            // A new key for every order, passed as requestKey and written to the debug list.
            val clientRequestId = "client-${UUID.randomUUID()}"
            addDebugEvent("Zakazivanje vožnje $clientRequestId")
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching {
                // Exceeding 8000 ms throws TimeoutCancellationException, which runCatching turns
                // into the failure handled below.
                withTimeout(CREATE_RIDE_TIMEOUT_MS) {
                    createRideRequest(
                        pickupLat = pickupLat,
                        pickupLng = pickupLng,
                        pickupAddress = pickupAddress.ifBlank { null },
                        destinationLat = firstLat,
                        destinationLng = firstLng,
                        destinationAddress = firstAddress?.ifBlank { null },
                        state = state,
                        destinations = locations,
                        requestKey = clientRequestId
                    )
                }
            }.onSuccess {
                // The reply's ride, or the current one, becomes active. A reply list that is empty
                // falls back to its single ride, and a missing list keeps the current rides. The
                // wait for a driver then runs in its own coroutine.
                if (it.success) {
                    _uiState.update { current ->
                        val active = it.data?.voznja ?: current.activeRide
                        val rides = it.data?.voznje?.let { list ->
                            list.ifEmpty { it.data?.voznja?.let { dto -> listOf(dto) }.orEmpty() }
                        } ?: current.activeRides
                        current.copy(
                            loading = false,
                            activeRide = active,
                            activeRides = rides,
                            selectedTab = ClientTab.Map,
                            message = it.message.ifBlank { "U PROCESU DODELE VOZAČA" }
                        )
                    }
                    viewModelScope.launch { awaitRideAssignment() }
                } else {
                    _uiState.update { current -> current.copy(loading = false, message = it.message) }
                }
            }.onFailure { error ->
                if (error is HttpException && error.code() == 409) {
                    _uiState.update { it.copy(loading = false, message = "Već postoji aktivna vožnja. Osvežavam podatke.", selectedTab = ClientTab.Map) }
                    viewModelScope.launch { recoverExistingRide() }
                } else if (error is TimeoutCancellationException) {
                    _uiState.update { it.copy(loading = false, message = "Server sporo odgovara. Proveravam zakazanu vožnju.", selectedTab = ClientTab.Map) }
                    viewModelScope.launch { confirmTimedOutRide() }
                } else {
                    _uiState.update { current -> current.copy(loading = false, message = error.safeMessage()) }
                }
            }
        }
    }

    /**
     * Counts toward the same pause as ordering. Only the id in activeRide is sent, while the whole
     * activeRides list and the ride form are cleared locally on success.
     */
    fun cancelActiveRide() {
        val ride = _uiState.value.activeRide
        if (ride == null) {
            showMessage("Nema aktivne vožnje.")
            return
        }
        if (!registerRideActionAttempt()) return
        viewModelScope.launch {
            val clientRequestId = "cancel-${UUID.randomUUID()}"
            addDebugEvent("Otkazivanje vožnje $clientRequestId")
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching { repository.cancelRide(ride.id, clientRequestId) }
                .onSuccess {
                    _uiState.update { current ->
                        current.copy(
                            loading = false,
                            activeRide = null,
                            activeRides = emptyList(),
                            selectedTab = ClientTab.Home,
                            message = it.message.ifBlank { "Vožnja je otkazana." }
                        ).withClearedRideForm()
                    }
                    refresh(silent = true)
                }.onFailure { error -> _uiState.update { it.copy(loading = false, message = error.safeMessage()) } }
        }
    }

    /**
     * The rating is held to 1..5 before sending, e.g. 9 becomes 5.
     */
    fun rateRide(voznjaId: Int, ocena: Int) {
        if (voznjaId <= 0) {
            showMessage("Vožnja nije pronađena za ocenjivanje.")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, message = null) }
            runCatching { repository.rateRide(voznjaId, ocena.coerceIn(1, 5)) }
                .onSuccess { response ->
                    val savedRating = response.data?.ocena?.takeIf { value -> value in 1..5 } ?: ocena.coerceIn(1, 5)
                    _uiState.update { current ->
                        current.copy(
                            loading = false,
                            lastReceiptRides = current.lastReceiptRides.updateRideRating(voznjaId, savedRating),
                            rides = current.rides.updateRideRating(voznjaId, savedRating),
                            message = response.message.ifBlank { "Hvala, ocena je sačuvana." }
                        )
                    }
                    refresh(silent = true)
                }.onFailure { error -> _uiState.update { it.copy(loading = false, message = error.safeMessage()) } }
        }
    }

    /**
     * Local only: no server call. It clears the active rides, the receipt and the ride form.
     */
    fun finishReceiptAndReturnHome() {
        _uiState.update {
            it.copy(
                loading = false,
                selectedTab = ClientTab.Home,
                activeRide = null,
                activeRides = emptyList(),
                lastReceiptRides = emptyList(),
                message = null
            ).withClearedRideForm()
        }
    }

    /**
     * Only clears the flag and explains the stop. A request still running may write its result to
     * the state later.
     */
    fun stopLoading() {
        _uiState.update {
            it.copy(
                loading = false,
                message = "Čekanje servera je prekinuto. Osveži ili pokušaj ponovo."
            )
        }
    }

    /**
     * Logout errors from the server are ignored and the local session is cleared regardless. The
     * state is rebuilt from defaults keeping only uiPreferences and appVersion, so rides and
     * profile are dropped.
     */
    fun logout() {
        viewModelScope.launch {
            runCatching { repository.logout() }
            repository.clearSession()
            clearLocalUserData()
            _uiState.update {
                ClientUiState(
                    isLoggedIn = false,
                    message = "Odjavljen si.",
                    rememberMe = false,
                    logoutConfirmVisible = false,
                    loginTelefon = "",
                    loginLozinka = "",
                    mapDark = false,
                    uiPreferences = it.uiPreferences,
                    appVersion = it.appVersion
                )
            }
        }
    }

    /**
     * Refused while any held ride is unfinished; the dialog shows only when none is.
     */
    fun requestLogoutConfirmation() {
        _uiState.update {
            if (it.hasActiveOrScheduledRide()) {
                it.copy(logoutConfirmVisible = false, message = "Imaš zakazanu vožnju. Prvo otkaži ili završi vožnju.")
            } else {
                it.copy(logoutConfirmVisible = true, message = null)
            }
        }
    }

    fun dismissLogoutConfirmation() {
        _uiState.update { it.copy(logoutConfirmVisible = false) }
    }

    fun dismissUpdateNotice() {
        _uiState.update { it.copy(updateVersion = null) }
    }

    fun toggleMapTheme() {
        setMapTheme(!_uiState.value.mapDark)
    }

    /**
     * Stores only the map_dark key, then updates both state fields so they agree.
     */
    fun setMapTheme(dark: Boolean) {
        val nextPrefs = _uiState.value.uiPreferences.copy(mapDark = dark)
        uiPrefs.edit().putBoolean("map_dark", dark).apply()
        _uiState.update { it.copy(mapDark = dark, uiPreferences = nextPrefs) }
    }

    fun showNotice(message: String) {
        showMessage(message)
    }

    /**
     * Coordinates are replaced only when the suggestion carries them, otherwise the earlier ones
     * stay. The suggestion list for that field is then cleared.
     */
    fun selectStreet(target: StreetTarget, item: StreetItemDto) {
        when (target) {
            StreetTarget.Pickup -> _uiState.update {
                it.copy(
                    pickupAdresa = item.label.ifBlank { item.naziv },
                    pickupLat = item.lat?.toString() ?: it.pickupLat,
                    pickupLng = item.lng?.toString() ?: it.pickupLng,
                    pickupSuggestions = emptyList()
                )
            }
            StreetTarget.Destination -> _uiState.update {
                it.copy(
                    destinationAdresa = item.label.ifBlank { item.naziv },
                    destinationLat = item.lat?.toString() ?: it.destinationLat,
                    destinationLng = item.lng?.toString() ?: it.destinationLng,
                    destinationSuggestions = emptyList()
                )
            }
        }
    }

    /**
     * Same rule as selectStreet for one driver destination; an out-of-range index changes nothing.
     */
    fun selectDriverDestination(index: Int, item: StreetItemDto) {
        _uiState.update { state ->
            state.copy(
                driverDestinations = state.driverDestinations.updateAt(index) {
                    it.copy(
                        adresa = item.label.ifBlank { item.naziv },
                        lat = item.lat?.toString() ?: it.lat,
                        lng = item.lng?.toString() ?: it.lng,
                        suggestions = emptyList()
                    )
                }
            )
        }
    }

    /**
     * Each setter copies the current preferences, changes one field and saves them all through
     * saveUiPreferences.
     */
    fun updateBackgroundColor(color: Long) = saveUiPreferences(_uiState.value.uiPreferences.copy(backgroundColor = color))
    fun updateFrameColor(color: Long) = saveUiPreferences(_uiState.value.uiPreferences.copy(frameColor = color))
    fun updateIconColor(color: Long) = saveUiPreferences(_uiState.value.uiPreferences.copy(iconColor = color))
    fun updateHeaderIconColor(color: Long) = saveUiPreferences(_uiState.value.uiPreferences.copy(headerIconColor = color))
    fun updateFont(fontKey: String) = saveUiPreferences(_uiState.value.uiPreferences.copy(fontKey = fontKey))
    fun updateBackgroundImage(uri: String?) = saveUiPreferences(_uiState.value.uiPreferences.copy(backgroundImageUri = uri))
    /**
     * Stored under its own key, outside saveUiPreferences, which lets logout remove it alone.
     */
    fun updateVehiclePhoto(uri: String) {
        uiPrefs.edit().putString("vehicle_photo_uri", uri).apply()
        _uiState.update { it.copy(vehiclePhotoUri = uri, message = "Slika auta je sačuvana.") }
    }

    /**
     * Throttled to one load per 10 minutes unless forced. A failed load also sets the time, so it
     * is not retried sooner either.
     */
    fun loadPartners(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && partnersLoadedAtMs > 0 && now - partnersLoadedAtMs < PARTNERS_REFRESH_MS) return
        viewModelScope.launch {
            _uiState.update { it.copy(partnersLoading = true) }
            runCatching { repository.partners() }
                .onSuccess { response ->
                    partnersLoadedAtMs = System.currentTimeMillis()
                    _uiState.update {
                        it.copy(
                            partnersLoading = false,
                            partners = response.data?.partneri.orEmpty().filter { p -> p.aktivan == 1 },
                            partnersFallback = response.data?.fallback,
                            message = if (response.success) it.message else response.message,
                            partnersRefreshToken = partnersLoadedAtMs
                        )
                    }
                }.onFailure {
                    // On failure the list is emptied and a default fallback is set; the current
                    // message is left alone.
                    partnersLoadedAtMs = System.currentTimeMillis()
                    _uiState.update {
                        it.copy(
                            partnersLoading = false,
                            partners = emptyList(),
                            partnersFallback = PartnerFallbackDto(),
                            message = it.message,
                            partnersRefreshToken = partnersLoadedAtMs
                        )
                    }
                }
        }
    }

    /**
     * Loads once per ViewModel unless forced; a missing or blank price-list address is replaced by
     * the default written here.
     */
    fun loadPublicConfig(force: Boolean = false) {
        if (!force && publicConfigLoaded) return
        viewModelScope.launch {
            runCatching { repository.publicConfig() }
                .onSuccess { response ->
                    publicConfigLoaded = true
                    _uiState.update {
                        it.copy(
                            priceListUrl = response.data?.config?.klijentCenovnikUrl?.ifBlank { "https://app-host.example/pravilnik/cene.html" }
                                ?: "https://app-host.example/pravilnik/cene.html"
                        )
                    }
                }
                .onFailure {
                    publicConfigLoaded = true
                }
        }
    }

    /**
     * Saves the default preferences, which also resets the map theme.
     */
    fun resetUiPreferences() = saveUiPreferences(ClientUiPreferences())

    /**
     * Queries shorter than two characters after trimming only clear that field's suggestions; no
     * request is made.
     */
    private fun searchStreets(target: StreetTarget, query: String) {
        if (query.trim().length < 2) {
            when (target) {
                StreetTarget.Pickup -> _uiState.update { it.copy(pickupSuggestions = emptyList()) }
                StreetTarget.Destination -> _uiState.update { it.copy(destinationSuggestions = emptyList()) }
            }
            return
        }
        // The previous search for the same field is cancelled before a new one starts. Errors are
        // dropped, which keeps the old suggestions.
        when (target) {
            StreetTarget.Pickup -> pickupSearchJob
            StreetTarget.Destination -> destinationSearchJob
        }?.cancel()
        val job = viewModelScope.launch {
            runCatching { repository.searchStreets(query.trim()) }
                .onSuccess { response ->
                    val items = response.data?.items.orEmpty()
                    when (target) {
                        StreetTarget.Pickup -> _uiState.update { it.copy(pickupSuggestions = items) }
                        StreetTarget.Destination -> _uiState.update { it.copy(destinationSuggestions = items) }
                    }
                }
        }
        when (target) {
            StreetTarget.Pickup -> pickupSearchJob = job
            StreetTarget.Destination -> destinationSearchJob = job
        }
    }

    /**
     * No job is kept, so replies arrive in any order and each writes into the entry at its index.
     */
    private fun searchDriverDestination(index: Int, query: String) {
        if (query.trim().length < 2) {
            _uiState.update { it.copy(driverDestinations = it.driverDestinations.updateAt(index) { item -> item.copy(suggestions = emptyList()) }) }
            return
        }
        viewModelScope.launch {
            runCatching { repository.searchStreets(query.trim()) }
                .onSuccess { response ->
                    val items = response.data?.items.orEmpty()
                    _uiState.update { it.copy(driverDestinations = it.driverDestinations.updateAt(index) { item -> item.copy(suggestions = items) }) }
                }
        }
    }

    /**
     * apply writes the file in the background; the state is updated at once, and mapDark is copied
     * out so both map fields agree.
     */
    private fun saveUiPreferences(preferences: ClientUiPreferences) {
        uiPrefs.edit()
            .putLong("background_color", preferences.backgroundColor)
            .putLong("frame_color", preferences.frameColor)
            .putLong("icon_color", preferences.iconColor)
            .putLong("header_icon_color", preferences.headerIconColor)
            .putString("font_key", preferences.fontKey)
            .putBoolean("map_dark", preferences.mapDark)
            .putString("background_image_uri", preferences.backgroundImageUri)
            .apply()
        _uiState.update { it.copy(uiPreferences = preferences, mapDark = preferences.mapDark) }
    }

    /**
     * Defaults apply for missing keys, and a null font string also falls back to "default".
     */
    private fun loadUiPreferences(): ClientUiPreferences = ClientUiPreferences(
        backgroundColor = uiPrefs.getLong("background_color", 0xFF050607),
        frameColor = uiPrefs.getLong("frame_color", 0xFFFFC400),
        iconColor = uiPrefs.getLong("icon_color", 0xFFFFC400),
        headerIconColor = uiPrefs.getLong("header_icon_color", 0xFF000000),
        fontKey = uiPrefs.getString("font_key", "default") ?: "default",
        mapDark = uiPrefs.getBoolean("map_dark", false),
        backgroundImageUri = uiPrefs.getString("background_image_uri", null)
    )

    /**
     * Only the vehicle photo is removed; the other UI preferences are kept on purpose by leaving
     * their keys.
     */
    private fun clearLocalUserData() {
        uiPrefs.edit().remove("vehicle_photo_uri").apply()
    }

    /**
     * A non-blank server version is shown as appVersion. The update notice is set only when the
     * server's version code is higher than the installed BuildConfig.VERSION_CODE; a failed call
     * changes nothing.
     */
    private fun checkVersion() {
        viewModelScope.launch {
            runCatching { repository.appVersion() }
                .onSuccess { response ->
                    val latest = response.data?.verzija
                    val nextVersion = latest?.currentVersion.orEmpty()
                    if (nextVersion.isNotBlank()) {
                        _uiState.update {
                            it.copy(
                                appVersion = nextVersion,
                                updateVersion = latest?.takeIf { info -> info.currentVersionCode > BuildConfig.VERSION_CODE }
                            )
                        }
                    }
                }
        }
    }

    /**
     * Needs fine or coarse permission, otherwise nothing changes. Each provider's lookup is
     * wrapped because getLastKnownLocation can throw, and the most recent fix by time wins; only
     * the pickup coordinates are set.
     */
    private fun refreshPickupFromDeviceLocation() {
        val ctx = getApplication<Application>()
        val hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Newest last known fix from GPS or network provider.
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
        if (location != null) {
            _uiState.update {
                it.copy(
                    pickupLat = "%.7f".format(Locale.US, location.latitude),
                    pickupLng = "%.7f".format(Locale.US, location.longitude)
                )
            }
        }
    }

    /**
     * Replaces any current message; other fields stay as they are.
     */
    private fun showMessage(message: String) {
        _uiState.update { it.copy(message = message) }
    }
}

/**
 * With an assigned driver, these statuses make refreshData open the Map tab.
 */
internal val CLIENT_MAP_STATUSES = setOf("u_voznji", "klijent_u_autu", "voznja_u_toku", "vozac_dolazi", "vozac_je_tu")

/**
 * Rides in these statuses drop out of active handling and do not block logout.
 */
internal val CLIENT_FINISHED_STATUSES = setOf("zavrsena", "otkazana")

/**
 * A ride in one of these statuses is not yet counted as accepted.
 */
internal val SEARCHING_RIDE_STATUSES = setOf("nova", "trazimo_vozaca")

/**
 * When the server answers with no active rides, a held ride in one of these statuses keeps the
 * held list alive.
 */
internal val CLIENT_STICKY_WAITING_STATUSES = setOf("nova", "trazimo_vozaca", "prihvacena", "vozac_dodeljen", "vozac_dolazi")

/**
 * Pause between the checks in awaitRideAssignment.
 */
private const val RIDE_ASSIGNMENT_PAUSE_MS = 3000L

/**
 * 5 * 60 * 1000 = 300000 ms, matching the 5 * 60 seconds shown when the pause starts.
 */
private const val RIDE_ACTION_COOLDOWN_MS = 5 * 60 * 1000L

/**
 * The attempt that pushes the count past this value is the one refused.
 */
private const val MAX_RIDE_ACTIONS_BEFORE_COOLDOWN = 3

/**
 * 10 * 60 * 1000 = 600000 ms between partner loads.
 */
private const val PARTNERS_REFRESH_MS = 10 * 60 * 1000L

/**
 * Applies to each of the three refresh calls separately.
 */
private const val CLIENT_REFRESH_TIMEOUT_MS = 4000L

/**
 * Limit for one ride order, enforced by withTimeout in createRide.
 */
private const val CREATE_RIDE_TIMEOUT_MS = 8000L

private const val DEFAULT_PRICE_LIST_URL = "https://company.example/pravilnik/cene.html"

internal fun String.coordinateText(): String = filter { it.isDigit() || it == '.' || it == '-' }.take(16)

/**
 * Null unless both values exist, e.g. 44.8 and 20.46 give "44.8000000, 20.4600000".
 */
internal fun coordinateAddress(lat: Double?, lng: Double?): String? =
    if (lat != null && lng != null) String.format(Locale.US, "%.7f, %.7f", lat, lng) else null

/**
 * Returns a new list the same size as the old one; when no position equals index, every item is
 * kept as it was.
 */
internal fun <T> List<T>.updateAt(index: Int, transform: (T) -> T): List<T> =
    mapIndexed { currentIndex, item -> if (currentIndex == index) transform(item) else item }

/**
 * Sets the driver rating on the matching ride, held to 1..5, and leaves the other rides alone.
 */
internal fun List<RideDto>.updateRideRating(voznjaId: Int, ocena: Int): List<RideDto> =
    map { ride -> if (ride.id == voznjaId) ride.copy(ocenaVozaca = ocena.coerceIn(1, 5)) else ride }

/**
 * "lozink" is checked before "telefon", so a message naming both marks only the password field. A
 * message naming neither is shown unchanged.
 */
internal fun ClientUiState.withLoginError(message: String): ClientUiState {
    val cleanMessage = message.lowercase()
    return when {
        "lozink" in cleanMessage -> copy(message = "Pogrešna lozinka", loginLozinkaError = "Pogrešna lozinka")
        "telefon" in cleanMessage -> copy(message = "Pogrešan telefon", loginTelefonError = "Pogrešan telefon")
        else -> copy(message = message)
    }
}

/**
 * True when any held ride, or the single activeRide, has a status outside the finished set.
 */
internal fun ClientUiState.hasActiveOrScheduledRide(): Boolean =
    activeRides.any { ride -> ride.status !in CLIENT_FINISHED_STATUSES } ||
        activeRide?.status?.let { status -> status !in CLIENT_FINISHED_STATUSES } == true

/**
 * Returns the form to one driver with one empty destination and clears pickup, note, destination
 * text and both suggestion lists.
 */
internal fun ClientUiState.withClearedRideForm(): ClientUiState =
    copy(
        driverDestinations = listOf(DestinationInput()),
        pickupAdresa = "",
        pickupLat = "",
        pickupLng = "",
        napomena = "",
        driverCount = 1,
        destinationAdresa = "",
        pickupSuggestions = emptyList(),
        destinationSuggestions = emptyList(),
    )

/**
 * The checks run in order. TimeoutCancellationException is not an IOException, so it gets its own
 * text, and HTTP errors use the server's message when there is one, otherwise the status code.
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
 * Reads the error body as text and takes its JSON "message" field. An empty body, a blank field or
 * a parse error gives null, so the status-code text is used instead.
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
