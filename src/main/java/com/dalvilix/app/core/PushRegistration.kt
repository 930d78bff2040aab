package com.dalvilix.app.core

import com.dalvilix.app.data.repository.AuthRepository
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Registro de este dispositivo para los avisos push de escaneo. Ningún fallo se propaga: sin
 * token o sin red, el registro simplemente no ocurre.
 */
class PushRegistration(
    private val session: SessionManager,
    private val auth: AuthRepository,
    private val deviceId: String,
) {
    /** Registra el dispositivo si hay sesión y el usuario no apagó los avisos. */
    suspend fun sync() {
        if (session.isLoggedIn() && session.pushEnabled) register()
    }

    suspend fun enable(): Boolean {
        val registered = register()
        session.pushEnabled = registered
        return registered
    }

    suspend fun disable() {
        try {
            auth.unregisterDevice(deviceId, token().orEmpty())
        } catch (_: Exception) {
        }
        session.pushEnabled = false
    }

    private suspend fun register(): Boolean {
        val token = token() ?: return false
        return try {
            auth.registerDevice(token, deviceId)
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun token(): String? =
        session.lastFcmToken?.takeIf { it.isNotBlank() } ?: withContext(Dispatchers.IO) {
            try {
                Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
            } catch (_: Exception) {
                null
            }
        }
}
