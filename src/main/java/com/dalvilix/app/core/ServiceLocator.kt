/*
 * Builds one set of shared objects for the process and exposes them through lateinit fields that
 * only init can assign. A single SessionManager is handed to the HTTP interceptor, AuthRepository
 * and PushRegistration, so all of them see the same stored token and flags. Reading any field
 * before init throws UninitializedPropertyAccessException.
 */
package com.dalvilix.app.core

import android.content.Context
import com.dalvilix.app.R
import com.dalvilix.app.data.LiveQrApi
import com.dalvilix.app.data.repository.AuthRepository
import com.dalvilix.app.data.repository.NotificationRepository
import com.dalvilix.app.data.repository.ProfileRepository
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Dependencias de la app, creadas una vez al arrancar (LiveQrApp). */
object ServiceLocator {
    lateinit var session: SessionManager
        private set
    lateinit var auth: AuthRepository
        private set
    lateinit var profiles: ProfileRepository
        private set
    lateinit var notifications: NotificationRepository
        private set
    lateinit var push: PushRegistration
        private set

    fun init(context: Context) {
        val app = context.applicationContext
        val session = SessionManager(app)
        val gson = Gson()
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = session.token
                // The token is read on each request, so a login or logout takes effect on the next
                // call without rebuilding the client; a null or blank token sends the request with
                // no Authorization header.
                val request = if (token.isNullOrBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
        val api = Retrofit.Builder()
            .baseUrl(app.getString(R.string.api_base_url))
            .client(http)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(LiveQrApi::class.java)
        // One install id goes to both AuthRepository and PushRegistration, so both refer to the
        // same device.
        val deviceId = DeviceInfo.id(app)
        // The this. prefix is needed because the local val session shadows the property.
        this.session = session
        auth = AuthRepository(api, gson, session, deviceId, DeviceInfo.name())
        profiles = ProfileRepository(api, gson)
        notifications = NotificationRepository(api, gson)
        push = PushRegistration(session, auth, deviceId)
    }
}
