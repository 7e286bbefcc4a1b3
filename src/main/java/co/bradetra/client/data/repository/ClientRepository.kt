/*
 * Gives the app one entry point to the client backend. Most calls first try a request over the
 * ClientWebSocketClient socket and fall back to the Retrofit REST interface when that returns
 * null. login and verifyEmail store the returned token in SessionManager and open the socket. The
 * auth interceptor reads that token on every REST request, so it must be saved before later calls
 * can be authenticated. login and presence attach the device's last known location, and
 * clearSession closes the socket before wiping the stored session.
 */
package co.bradetra.client.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import co.bradetra.client.BuildConfig
import co.bradetra.client.data.api.ApiResponse
import co.bradetra.client.data.api.AppVersionData
import co.bradetra.client.data.api.CancelRideData
import co.bradetra.client.data.api.CancelRideRequest
import co.bradetra.client.data.api.ClientLoginData
import co.bradetra.client.data.api.ClientLoginRequest
import co.bradetra.client.data.api.ClientMeData
import co.bradetra.client.data.api.ClientPresenceData
import co.bradetra.client.data.api.ClientPresenceRequest
import co.bradetra.client.data.api.ClientPublicConfigData
import co.bradetra.client.data.api.ClientRegisterData
import co.bradetra.client.data.api.ClientRegisterRequest
import co.bradetra.client.data.api.CreateRideRequest
import co.bradetra.client.data.api.EmptyRequest
import co.bradetra.client.data.api.PartnersData
import co.bradetra.client.data.api.RateRideData
import co.bradetra.client.data.api.RateRideRequest
import co.bradetra.client.data.api.ResendCodeRequest
import co.bradetra.client.data.api.ResetPasswordRequest
import co.bradetra.client.data.api.RideData
import co.bradetra.client.data.api.RidesData
import co.bradetra.client.data.api.BradeTraClientApi
import co.bradetra.client.data.api.StreetsData
import co.bradetra.client.data.api.VerifyEmailRequest
import co.bradetra.client.data.local.SessionManager
import co.bradetra.client.realtime.ClientWebSocketClient
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class ClientRepository(context: Context) {
    private val sessionContext = context.applicationContext
    val session = SessionManager(sessionContext)
    /**
     * ignoreUnknownKeys lets extra server fields decode without error, and coerceInputValues
     * replaces nulls or unknown enum values with the property's default where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }
    /**
     * The token is read from the session on each request, not once at construction, so a token
     * saved after login applies to every later call. A null or blank token sends no Authorization
     * header.
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
        session.getToken()?.takeIf { it.isNotBlank() }?.let {
            request.header("Authorization", "Bearer $it")
        }
        chain.proceed(request.build())
    }
    /**
     * The system property "bradetra.baseUrl" overrides BASE_URL when set. The 15-second call
     * timeout caps the whole call, including the 8-second connect and 12-second read.
     */
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("bradetra.baseUrl", BASE_URL))
        .client(
            OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(BradeTraClientApi::class.java)

    /**
     * The phone number is trimmed both in the request and in the saved credentials. Token,
     * credentials and socket connection are set up only when the response succeeds and carries a
     * non-blank token, and remember is passed to both saves.
     */
    suspend fun login(telefon: String, lozinka: String, remember: Boolean): ApiResponse<ClientLoginData> {
        val location = lastKnownLocation()
        val response = api.clientLogin(ClientLoginRequest(telefon.trim(), lozinka, deviceName(), location?.first, location?.second))
        val token = response.data?.token.orEmpty()
        if (response.success && token.isNotBlank()) {
            session.saveToken(token, remember)
            session.saveCredentials(telefon.trim(), remember)
            ClientWebSocketClient.connect(sessionContext)
        }
        return response
    }

    suspend fun register(body: ClientRegisterRequest): ApiResponse<ClientRegisterData> = api.clientRegister(body)

    suspend fun requestPasswordReset(telefon: String): ApiResponse<ClientRegisterData> =
        api.requestPasswordReset(ResetPasswordRequest(telefon.trim()))

    suspend fun resendCode(telefon: String): ApiResponse<ClientRegisterData> =
        api.resendCode(ResendCodeRequest(telefon.trim()))

    /**
     * Logout does not clear the local session; callers use clearSession for that.
     */
    suspend fun logout(): ApiResponse<ClientRegisterData> {
        val requestBody = json.encodeToString(EmptyRequest())
        return ws("auth/client-logout", "POST", requestBody) ?: api.clientLogout(EmptyRequest())
    }

    suspend fun me(): ApiResponse<ClientMeData> = ws("client/me", "GET") ?: api.me()

    /**
     * The location goes out twice: once as a separate socket message, and again inside the
     * presence request. Without a permission or a fix, both coordinates are null.
     */
    suspend fun presence(): ApiResponse<ClientPresenceData> {
        val location = lastKnownLocation()
        ClientWebSocketClient.connect(sessionContext)
        ClientWebSocketClient.sendLocation(location?.first, location?.second)
        val requestBody = json.encodeToString(ClientPresenceRequest(location?.first, location?.second))
        return ws("client/presence", "POST", requestBody) ?: api.presence(ClientPresenceRequest(location?.first, location?.second))
    }

    /**
     * A blank phone is sent as null. A successful verification always saves the token with
     * remember set to true.
     */
    suspend fun verifyEmail(kod: String, telefon: String, klijentId: Int?): ApiResponse<ClientRegisterData> {
        val response = api.verifyEmail(VerifyEmailRequest(kod.trim(), telefon.trim().ifBlank { null }, klijentId, deviceName()))
        val token = response.data?.token.orEmpty()
        if (response.success && token.isNotBlank()) {
            session.saveToken(token, true)
            ClientWebSocketClient.connect(sessionContext)
        }
        return response
    }

    suspend fun createRide(body: CreateRideRequest): ApiResponse<RideData> = api.createRide(body)
    suspend fun activeRide(): ApiResponse<RideData> = ws("client/active-ride", "GET") ?: api.activeRide()
    suspend fun myRides(): ApiResponse<RidesData> = ws("client/my-rides", "GET") ?: api.myRides()
    /**
     * Cancelling goes only over REST, with no socket attempt.
     */
    suspend fun cancelRide(voznjaId: Int, requestKey: String? = null): ApiResponse<CancelRideData> =
        api.cancelRide(CancelRideRequest(voznjaId, requestKey = requestKey))
    suspend fun rateRide(voznjaId: Int, ocena: Int): ApiResponse<RateRideData> {
        // The rating is clamped to 1..5, so 7 is sent as 5 and 0 as 1.
        val body = RateRideRequest(voznjaId, ocena.coerceIn(1, 5))
        val requestBody = json.encodeToString(body)
        return ws("client/rate-ride", "POST", requestBody) ?: api.rateRide(body)
    }
    suspend fun searchStreets(query: String): ApiResponse<StreetsData> {
        // Over the socket, the city is fixed to Beograd and results are limited to 10. The query
        // is URL-encoded by hand for the socket path, while the REST call receives it raw.
        val path = "streets/search?q=${query.url()}&grad=Beograd&limit=10"
        return ws(path, "GET") ?: api.searchStreets(query)
    }
    suspend fun nearestStreet(lat: Double, lng: Double): ApiResponse<StreetsData> =
        ws("streets/nearest?lat=$lat&lng=$lng&radius_km=0.35", "GET") ?: api.nearestStreet(lat, lng)
    suspend fun appVersion(): ApiResponse<AppVersionData> {
        val path = "app/version?app_name=${BuildConfig.UPDATE_APP_NAME.url()}&platform=android"
        return ws(path, "GET") ?: api.appVersion(BuildConfig.UPDATE_APP_NAME)
    }
    suspend fun publicConfig(): ApiResponse<ClientPublicConfigData> = ws("client/public-config", "GET") ?: api.publicConfig()
    suspend fun partners(): ApiResponse<PartnersData> = ws("partners/active", "GET") ?: api.partners()
    /**
     * The socket is closed before the token is cleared.
     */
    fun clearSession() {
        ClientWebSocketClient.disconnect()
        session.clear()
    }

    /**
     * When manufacturer and model are both blank, " " trims to "", and the fallback name is used.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "android-klijent" }

    // Tries the request over the WebSocket; null means the caller should fall back to REST.
    private suspend inline fun <reified T> ws(path: String, method: String = "POST", bodyJson: String? = null, timeoutMs: Long = 8_000L): ApiResponse<T>? {
        ClientWebSocketClient.connect(sessionContext)
        // A GET with the default timeout waits only 1,500 ms, and any other timeout is kept. For
        // example, a GET with 5,000 stays 5,000 and a POST stays 8,000. connect runs before the
        // flag check, so the socket is started even when WebSocket is not primary.
        val fastMs = if (method.equals("GET", ignoreCase = true) && timeoutMs == 8_000L) 1_500L else timeoutMs
        // Returns null, meaning REST is used, when the WebSocket-primary flag is off or the socket
        // is not connected yet. A connect just started may not be finished, so the first call
        // often falls back.
        if (!BuildConfig.WEBSOCKET_PRIMARY || !ClientWebSocketClient.isConnected) return null
        // No raw reply within the timeout also falls back to REST.
        val raw = ClientWebSocketClient.requestRaw(path, method, bodyJson, fastMs) ?: return null
        // reified T supplies the serializer for the payload. A decoding failure, or a reply
        // flagged by isWebSocketProxyFailure, yields null and so falls back to REST.
        return runCatching {
            ClientWebSocketClient.json.decodeFromString(
                ApiResponse.serializer(ClientWebSocketClient.json.serializersModule.serializer<T>()),
                raw,
            )
        }.getOrNull()?.takeUnless { with(ClientWebSocketClient) { it.isWebSocketProxyFailure() } }
    }

    companion object {
        private const val BASE_URL = "https://backend.example/api/"
    }

    /**
     * URLEncoder writes spaces as '+', not "%20".
     */
    private fun String.url(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * Needs fine or coarse permission. Reads the cached fix from the GPS and network providers,
     * ignores any provider that throws or has none, and returns the most recent by time, or null
     * if neither has a fix.
     */
    private fun lastKnownLocation(): Pair<Double, Double>? {
        val hasFine = ContextCompat.checkSelfPermission(sessionContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(sessionContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return null
        val manager = sessionContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
        return best?.let { it.latitude to it.longitude }
    }
}
