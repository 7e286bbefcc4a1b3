/*
 * Declares the suspending Retrofit endpoints the client calls, each wrapping its payload in
 * ApiResponse. Paths are relative, so they resolve against the base URL of the Retrofit instance.
 * POST calls send their request object as the JSON body, and query defaults let callers leave out
 * most parameters.
 */
package co.bradetra.client.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BradeTraClientApi {
    @GET("client/public-config")
    suspend fun publicConfig(): ApiResponse<ClientPublicConfigData>

    /**
     * Called without arguments, this sends app_name=klijent and platform=android, so another app
     * or platform must pass its own values.
     */
    @GET("app/version")
    suspend fun appVersion(
        @Query("app_name") appName: String = "klijent",
        @Query("platform") platform: String = "android",
    ): ApiResponse<AppVersionData>

    @GET("partners/active")
    suspend fun partners(): ApiResponse<PartnersData>

    /**
     * Only the query text is required; a plain call searches Beograd and asks for at most 10
     * streets.
     */
    @GET("streets/search")
    suspend fun searchStreets(
        @Query("q") query: String,
        @Query("grad") city: String = "Beograd",
        @Query("limit") limit: Int = 10,
    ): ApiResponse<StreetsData>

    /**
     * The radius is in kilometres, so the default of 0.35 covers 350 metres around the given
     * point.
     */
    @GET("streets/nearest")
    suspend fun nearestStreet(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius_km") radiusKm: Double = 0.35,
    ): ApiResponse<StreetsData>

    @POST("auth/client-register")
    suspend fun clientRegister(@Body body: ClientRegisterRequest): ApiResponse<ClientRegisterData>

    @POST("auth/client-login")
    suspend fun clientLogin(@Body body: ClientLoginRequest): ApiResponse<ClientLoginData>

    @POST("auth/client-logout")
    suspend fun clientLogout(@Body body: EmptyRequest): ApiResponse<ClientRegisterData>

    @POST("auth/client-password-reset-request")
    suspend fun requestPasswordReset(@Body body: ResetPasswordRequest): ApiResponse<ClientRegisterData>

    @POST("auth/client-resend-code")
    suspend fun resendCode(@Body body: ResendCodeRequest): ApiResponse<ClientRegisterData>

    @POST("client/verify-email")
    suspend fun verifyEmail(@Body body: VerifyEmailRequest): ApiResponse<ClientRegisterData>

    @GET("client/me")
    suspend fun me(): ApiResponse<ClientMeData>

    @GET("client/active-ride")
    suspend fun activeRide(): ApiResponse<RideData>

    @GET("client/my-rides")
    suspend fun myRides(): ApiResponse<RidesData>

    @POST("client/create-ride")
    suspend fun createRide(@Body body: CreateRideRequest): ApiResponse<RideData>

    @POST("client/cancel-ride")
    suspend fun cancelRide(@Body body: CancelRideRequest): ApiResponse<CancelRideData>

    @POST("client/rate-ride")
    suspend fun rateRide(@Body body: RateRideRequest): ApiResponse<RateRideData>

    @POST("client/presence")
    suspend fun presence(@Body body: ClientPresenceRequest): ApiResponse<ClientPresenceData>
}
