package com.dalvilix.app.core

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID

object DeviceInfo {
    /** Marca y modelo, p. ej. "Google Pixel 8". */
    fun name(): String {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.titlecase(Locale.ROOT) }
        val model = Build.MODEL.orEmpty()
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }

    /** Identificador estable de esta instalación, creado la primera vez. */
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("liveqr_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }
}
