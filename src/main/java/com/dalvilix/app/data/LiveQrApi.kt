/*
 * Declares the Retrofit endpoints under api/v1 as suspend functions, so callers must invoke them
 * from a coroutine. Every call returns an ApiEnvelope that wraps its typed payload. The paths are
 * relative, so the base URL set on the Retrofit instance supplies the host.
 */
package com.dalvilix.app.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface LiveQrApi {

    @GET("api/v1/health")
    suspend fun health(): ApiEnvelope<HealthData>

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiEnvelope<AuthData>

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<AuthData>

    @POST("api/v1/auth/logout")
    suspend fun logout(): ApiEnvelope<SimpleData>

    @GET("api/v1/me")
    suspend fun me(): ApiEnvelope<MeData>

    @GET("api/v1/profiles")
    suspend fun profiles(): ApiEnvelope<ProfileListData>

    @POST("api/v1/profiles")
    suspend fun createProfile(@Body body: CreateProfileRequest): ApiEnvelope<ProfileWrapper>

    @GET("api/v1/profiles/{uuid}")
    suspend fun profile(@Path("uuid") uuid: String): ApiEnvelope<ProfileWrapper>

    /**
     * The update reuses CreateProfileRequest as its body, and the uuid path segment selects which
     * profile changes.
     */
    @PUT("api/v1/profiles/{uuid}")
    suspend fun updateProfile(
        @Path("uuid") uuid: String,
        @Body body: CreateProfileRequest,
    ): ApiEnvelope<ProfileWrapper>

    @DELETE("api/v1/profiles/{uuid}")
    suspend fun deleteProfile(@Path("uuid") uuid: String): ApiEnvelope<SimpleData>

    /**
     * Retrofit leaves out a null query parameter, so a default call sends only limit=50. Passing
     * beforeId adds before_id to the query.
     */
    @GET("api/v1/notifications")
    suspend fun notifications(
        @Query("limit") limit: Int = 50,
        @Query("before_id") beforeId: Int? = null,
    ): ApiEnvelope<NotificationsData>

    @POST("api/v1/bracelets/preview")
    suspend fun previewBracelet(@Body body: BraceletPreviewRequest): ApiEnvelope<BraceletPreview>

    @POST("api/v1/devices")
    suspend fun registerDevice(@Body body: DeviceRequest): ApiEnvelope<DeviceData>

    /**
     * Unregistering is a POST carrying the same DeviceRequest body, not a DELETE.
     */
    @POST("api/v1/devices/unregister")
    suspend fun unregisterDevice(@Body body: DeviceRequest): ApiEnvelope<SimpleData>
}
