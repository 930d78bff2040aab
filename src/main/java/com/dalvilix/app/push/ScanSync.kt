package com.dalvilix.app.push

import android.content.Context
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ScanItem
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Sincroniza escaneos recientes y dispara alertas locales cuando aparecen escaneos
 * nuevos.
 *
 * Usa el `lastScanId` persistido como cursor. En la primera corrida inicializa el
 * cursor al último escaneo y solo avisa si el más reciente es de menos de una hora;
 * en corridas siguientes notifica solo los escaneos con id mayor.
 */
object ScanSync {

    /** @return cantidad de escaneos nuevos detectados, o -1 si no se pudo consultar. */
    suspend fun syncOnce(context: Context, notify: Boolean = true): Int {
        val session = ServiceLocator.session
        if (!session.isLoggedIn()) return 0
        val scans = try {
            ServiceLocator.notifications.list(20)
        } catch (_: Exception) {
            // -1 marks a failed query so the worker retries. Being logged out or getting an empty
            // list returns 0.
            return -1
        }
        if (scans.isEmpty()) return 0

        val maxId = scans.maxOf { it.id }
        val last = session.lastScanId

        if (last <= 0) {
            // Primera sincronización: se fija el cursor en el último escaneo. Si el
            // primero de la lista es reciente (menos de una hora), sí avisamos.
            session.lastScanId = maxId
            // This relies on list order: the first element is taken as the newest, not the one at
            // maxId.
            val newest = scans.first()
            if (notify && isRecent(newest.scannedAt)) {
                notifyOne(context, newest)
                return 1
            }
            return 0
        }

        val fresh = scans.filter { it.id > last }
        if (fresh.isEmpty()) return 0
        // The cursor only moves when fresh scans exist, so a call with notify = false still
        // consumes them.
        session.lastScanId = maxId

        if (notify) {
            val text = if (fresh.size == 1) {
                val name = fresh.first().profileName.ifBlank { "tu pulsera" }
                "Se acaba de escanear la pulsera de $name."
            } else {
                "${fresh.size} escaneos nuevos en tus pulseras."
            }
            // The id is maxId + 2000, the same offset notifyOne uses, so scan 57 gives 2057. A
            // later batch with a higher max id posts a new alert instead of replacing this one.
            ScanNotifier.show(context, "Pulsera escaneada", text, notifyId = maxId + 2000)
        }
        return fresh.size
    }

    private fun notifyOne(context: Context, scan: ScanItem) {
        val name = scan.profileName.ifBlank { "tu pulsera" }
        ScanNotifier.show(
            context,
            "Pulsera escaneada",
            "Se escaneó la pulsera de $name.",
            notifyId = scan.id + 2000
        )
    }

    private fun isRecent(scannedAt: String): Boolean {
        if (scannedAt.isBlank()) return false
        return try {
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(scannedAt) ?: return false
            val diff = System.currentTimeMillis() - date.time
            // Only the last hour counts, 0 to 3,600,000 ms. A future timestamp gives a negative
            // diff and is rejected. The text is parsed in the device's default time zone.
            diff in 0..(60L * 60L * 1000L)
        } catch (_: Exception) {
            false
        }
    }
}
