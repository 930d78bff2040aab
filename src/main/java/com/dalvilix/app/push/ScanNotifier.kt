/*
 * Builds and posts a high-priority scan alert on the "liveqr_scans" channel; tapping it opens
 * MainActivity with the route passed as the "route" extra. The pending intent's request code is
 * the route's hash, so alerts with the same route share one PendingIntent, and FLAG_UPDATE_CURRENT
 * refreshes its extras.
 */
package com.dalvilix.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalvilix.app.MainActivity
import com.dalvilix.app.R

/**
 * Helper para dibujar alertas de escaneo. Compartido entre el push de
 * FirebaseMessagingService y el polling por WorkManager.
 */
object ScanNotifier {

    /**
     * The default id is the current millis truncated to Int, so separate calls rarely collide. A
     * fixed id, such as a scan id plus 2000, replaces the earlier alert with that id.
     */
    fun show(
        context: Context,
        title: String,
        body: String,
        route: String = "notifications",
        notifyId: Int = System.currentTimeMillis().toInt()
    ) {
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("route", route)
        }
        val pending = PendingIntent.getActivity(
            context,
            route.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, "liveqr_scans")
            .setSmallIcon(R.drawable.ic_stat_liveqr)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // If notifications are disabled, or posting throws SecurityException because permission is
        // missing, the alert is dropped and no error reaches the caller.
        try {
            val nm = NotificationManagerCompat.from(context)
            if (nm.areNotificationsEnabled()) nm.notify(notifyId, notification)
        } catch (_: SecurityException) {
            // sin permiso para notificar; se omite sin romper
        }
    }
}
