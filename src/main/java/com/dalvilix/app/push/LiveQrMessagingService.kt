package com.dalvilix.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalvilix.app.core.NavigationBus
import com.dalvilix.app.core.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Recibe pushes de FCM. Aunque el backend declare el bloque `notification`,
 * dibujamos nuestra propia tarjeta y emitimos la ruta por [NavigationBus].
 */
class LiveQrMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        ServiceLocator.session.lastFcmToken = token
        // sincroniza el registro push con el nuevo token
        CoroutineScope(Dispatchers.IO).launch { ServiceLocator.push.sync() }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: "Pulsera escaneada"
        val body = message.notification?.body ?: "Alguien acaba de escanear tu pulsera LiveQR."
        // A push without a "route" key opens the notifications screen, like ScanNotifier's
        // default.
        val route = message.data["route"] ?: "notifications"
        // The route is emitted before the card is drawn, so an open screen can navigate even when
        // notifications are disabled.
        NavigationBus.emit(route)
        ScanNotifier.show(applicationContext, title, body, route)
    }
}
