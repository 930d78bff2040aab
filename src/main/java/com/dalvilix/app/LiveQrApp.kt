/*
 * Prepares process-wide state each time the app process starts. ServiceLocator.init runs first so
 * that anything reading its fields afterward finds them set; then the scan notification channel is
 * created on API 26 and up, and ScanSyncWorker is scheduled.
 */
package com.dalvilix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.push.ScanSyncWorker

class LiveQrApp : Application(), Configuration.Provider {

    // WorkManager se inicializa a demanda con esta configuración (sin InitializationProvider).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                "liveqr_scans",
                "Avisos de escaneo",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Cuando alguien escanea una de tus pulseras." }
            // Creating a channel whose id already exists adds no second channel, so repeating this
            // on every start still leaves just one.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        ScanSyncWorker.schedule(this)
    }
}
