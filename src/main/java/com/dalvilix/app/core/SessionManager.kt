package com.dalvilix.app.core

import android.content.Context

/**
 * Sesión del usuario y preferencias del dispositivo, guardadas en SharedPreferences para que
 * sobrevivan a un reinicio de la app.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("liveqr_session", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val email: String? get() = prefs.getString(KEY_EMAIL, null)

    /** Último token FCM recibido por LiveQrMessagingService. */
    var lastFcmToken: String?
        get() = prefs.getString(KEY_FCM_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_FCM_TOKEN, value).apply()

    /** Cursor de ScanSync: id del último escaneo ya avisado. */
    var lastScanId: Int
        get() = prefs.getInt(KEY_LAST_SCAN, 0)
        set(value) = prefs.edit().putInt(KEY_LAST_SCAN, value).apply()

    /** Preferencia del switch "Avisos de escaneo"; activada por defecto. */
    var pushEnabled: Boolean
        get() = prefs.getBoolean(KEY_PUSH, true)
        set(value) = prefs.edit().putBoolean(KEY_PUSH, value).apply()

    fun save(token: String, email: String, id: Int) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .putInt(KEY_USER_ID, id)
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_USER_ID)
            .remove(KEY_LAST_SCAN)
            .apply()
    }

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_USER_ID = "user_id"
        const val KEY_FCM_TOKEN = "last_fcm_token"
        const val KEY_LAST_SCAN = "last_scan_id"
        const val KEY_PUSH = "push_enabled"
    }
}
