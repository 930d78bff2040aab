package com.dalvilix.app.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Respaldo autónomo del push: consulta periódicamente el historial y notifica los
 * escaneos nuevos. WorkManager mínimo es ~15 min (limitación de Android). Se
 * encola como trabajo único.
 */
class ScanSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val result = ScanSync.syncOnce(applicationContext)
        // A failed query asks for a retry under the linear 10-minute backoff. Zero or more new
        // scans count as success.
        return if (result < 0) Result.retry() else Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "liveqr_scan_sync"

        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval. Runs wait for a connected
            // network.
            val request = PeriodicWorkRequest.Builder(ScanSyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an already queued schedule and its timing untouched, so changed interval
            // or constraints apply only once that work is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // conserva el trabajo ya encolado
                request
            )
        }
    }
}
