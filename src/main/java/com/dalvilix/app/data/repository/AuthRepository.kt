/*
 * Wraps the LiveQrApi auth and device endpoints, running each call through apiCall with the shared
 * Gson. Login and register normalise their input first, then store the token, email and user id in
 * SessionManager only after apiCall returns a result. Logout always clears the local session in
 * finally, whatever the server call does.
 */
package com.dalvilix.app.data.repository

import com.google.gson.Gson
import com.dalvilix.app.core.SessionManager
import com.dalvilix.app.data.AuthData
import com.dalvilix.app.data.DeviceData
import com.dalvilix.app.data.DeviceRequest
import com.dalvilix.app.data.LiveQrApi
import com.dalvilix.app.data.LoginRequest
import com.dalvilix.app.data.MeData
import com.dalvilix.app.data.RegisterRequest
import com.dalvilix.app.data.SimpleData
import com.dalvilix.app.data.apiCall
import java.util.Locale

class AuthRepository(
    private val api: LiveQrApi,
    private val gson: Gson,
    private val session: SessionManager,
    private val deviceId: String,
    private val deviceName: String
) {
    suspend fun login(email: String, password: String): AuthData {
        val data = apiCall(gson) { api.login(LoginRequest(email.trim().lowercase(Locale.ROOT), password, deviceName)) }
        session.save(data.token, data.user.email, data.user.id)
        return data
    }

    suspend fun register(email: String, password: String, braceletCode: String, acceptTerms: Boolean): AuthData {
        // Bracelet code is trimmed and uppercased, so " ab12 " is sent as "AB12".
        val data = apiCall(gson) { api.register(RegisterRequest(email.trim().lowercase(Locale.ROOT), password, braceletCode.trim().uppercase(Locale.ROOT), acceptTerms, deviceName)) }
        session.save(data.token, data.user.email, data.user.id)
        return data
    }

    suspend fun me(): MeData = apiCall(gson) { api.me() }

    suspend fun logout() {
        try {
            apiCall(gson) { api.logout() }
        } catch (e: Exception) {
            // A failed server-side logout is ignored; the local session is cleared regardless.
        } finally {
            session.clear()
        }
    }

    suspend fun registerDevice(fcmToken: String, deviceId: String): Boolean {
        // Platform is fixed to "android"; only the registered flag reaches the caller.
        val data: DeviceData = apiCall(gson) { api.registerDevice(DeviceRequest(fcmToken, deviceId, "android", "")) }
        return data.registered
    }

    suspend fun unregisterDevice(deviceId: String, fcmToken: String): SimpleData {
        // Only two arguments are named, so DeviceRequest's remaining fields take their defaults.
        return apiCall(gson) { api.unregisterDevice(DeviceRequest(fcmToken = fcmToken, deviceId = deviceId)) }
    }
}
