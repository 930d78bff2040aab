/*
 * Hosts the Compose UI and passes the "route" extra of incoming intents to NavigationBus, where
 * AppRoot reads it. The launch intent is handled in onCreate and later intents in onNewIntent. On
 * Android 13 and up, every onCreate asks for the notification permission while it is not granted.
 */
package com.dalvilix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.dalvilix.app.core.NavigationBus
import com.dalvilix.app.ui.navigation.AppRoot
import com.dalvilix.app.ui.theme.LiveQrTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; the callback ignores the user's answer.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Solo al primer arranque: una recreación no debe repetir la ruta de la notificación.
        if (savedInstanceState == null) emitRoute(intent)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { LiveQrTheme { AppRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        emitRoute(intent)
    }

    /** La ruta que ScanNotifier pone en el intent de la notificación. */
    private fun emitRoute(intent: Intent?) {
        // A null intent or a missing extra emits nothing; otherwise the new route replaces any
        // route not yet consumed.
        intent?.getStringExtra("route")?.let { NavigationBus.emit(it) }
    }
}
