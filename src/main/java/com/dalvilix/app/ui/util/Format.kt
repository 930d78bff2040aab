package com.dalvilix.app.ui.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formatos de texto para la interfaz, a partir de las fechas "yyyy-MM-dd HH:mm:ss" del servidor. */
object Format {
    private val spanish = Locale("es", "MX")

    /** Iniciales de las dos primeras palabras; una sola palabra da sus dos primeras letras. */
    fun initials(name: String): String {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val letters = when (words.size) {
            0 -> return "?"
            1 -> words[0].take(2)
            else -> "${words[0].first()}${words[1].first()}"
        }
        return letters.uppercase(spanish)
    }

    fun bloodTypeLabel(type: String): String =
        type.trim().uppercase(Locale.ROOT).ifEmpty { "Sin tipo" }

    /** "2024-03-05" o "2024-03-05 14:30:00" → "5 mar 2024". */
    fun date(text: String): String = reformat(text, "d MMM yyyy")

    /** "2024-03-05 14:30:00" → "5 mar 2024, 14:30". */
    fun dateTime(text: String): String = reformat(text, "d MMM yyyy, HH:mm")

    /** "hace 5 min", "hace 3 h", "ayer", "hace 4 días"; más antiguo o futuro, la fecha. */
    fun relativeDate(text: String): String {
        val then = parse(text) ?: return text.ifBlank { "—" }
        val minutes = (System.currentTimeMillis() - then.time) / 60_000
        return when {
            minutes < 0 -> date(text)
            minutes < 1 -> "ahora"
            minutes < 60 -> "hace $minutes min"
            minutes < 24 * 60 -> "hace ${minutes / 60} h"
            minutes < 48 * 60 -> "ayer"
            minutes < 7 * 24 * 60 -> "hace ${minutes / (24 * 60)} días"
            else -> date(text)
        }
    }

    /** Texto separado por comas → lista de elementos recortados y no vacíos. */
    fun splitList(text: String): List<String> =
        text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun reformat(text: String, pattern: String): String {
        val parsed = parse(text) ?: return text.ifBlank { "—" }
        return SimpleDateFormat(pattern, spanish).format(parsed)
    }

    private fun parse(text: String): Date? {
        val value = text.trim()
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                return format.parse(value) ?: continue
            } catch (_: ParseException) {
            }
        }
        return null
    }
}
