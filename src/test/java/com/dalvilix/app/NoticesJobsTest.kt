/*
 * Exercises the notices list, the account screen, push messaging and background sync, each test
 * starting with a freshly signed-up account. Server-side state is read back through Stub.get on
 * api/v1/me, so the device tokens checked here are those the server holds, not those the app
 * displays. Push is driven by calling LiveQrMessagingService methods directly and sync by running
 * the worker's doWork. Each posted notification is then read from the shadow of the notification
 * manager.
 */
package com.dalvilix.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalvilix.app.core.DeviceInfo
import com.dalvilix.app.core.NavigationBus
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.push.LiveQrMessagingService
import com.dalvilix.app.push.ScanSyncWorker
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class NoticesJobsTest {
    @get:Rule val compose = appComposeRule()
    /**
     * Set in setUp to the signed-up email, which the home and account screens are expected to
     * show.
     */
    private lateinit var email: String

    @Before fun setUp() {
        prepare()
        email = signUp()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Returns the fcm_token of each device that api/v1/me lists for the account, in the order the
     * server returns them.
     */
    private fun deviceTokens() = Stub.get("api/v1/me").getAsJsonArray("devices").map { it.asJsonObject["fcm_token"].asString }

    @Test fun noticesListScansAndOpenTheMapDialog() {
        val profile = createProfile("Nora Vidal")
        // The visit carries latitude, longitude, accuracy, city and country as query parameters.
        // The screens must show them back: city and country joined by a comma, accuracy 15 as "15
        // m", and the coordinates inside the maps link.
        Stub.visit(profile.publicUrl + "?lat=19.4326&lng=-99.1332&acc=15&city=CDMX&country=México")
        launch().use {
            compose.waitForText("Nora Vidal")
            compose.onNodeWithContentDescription("Avisos").performClick()
            compose.waitForText("CDMX, México")
            compose.onNodeWithText("Pixel Test").assertIsDisplayed()
            compose.tap("CDMX, México")
            compose.waitForText("Ubicación del escaneo")
            compose.onNodeWithText("Precisión aproximada: 15 m").assertIsDisplayed()
            // The button is matched by its text together with a dialog ancestor, so a node with
            // the same text outside the dialog cannot be picked.
            compose.onNode(hasText("Google Maps") and hasAnyAncestor(isDialog())).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://www.google.com/maps?q=19.4326,-99.1332", opened.dataString)
        }
    }

    @Test fun noticesWithoutScansShowTheEmptyState() {
        launch().use {
            compose.waitForText("Activar pulsera")
            compose.onNodeWithContentDescription("Avisos").performClick()
            compose.waitForText("Sin avisos todavía")
        }
    }

    @Test fun accountShowsDataTogglesPushAndLogsOut() {
        // The token is stored before launch; the account screen must then find exactly this one
        // token registered on the server.
        ServiceLocator.session.lastFcmToken = "fcm-account"
        launch().use {
            compose.waitForText(email)
            compose.onNodeWithContentDescription("Cuenta").performClick()
            compose.waitForText("Mi cuenta")
            compose.onNodeWithText(DeviceInfo.name()).assertIsDisplayed()
            compose.onNodeWithText("1.6.0").assertIsDisplayed()
            assertEquals(listOf("fcm-account"), deviceTokens())
            // Turning push off must remove the device from the server. Turning it back on must set
            // pushEnabled and register the same token again, and waitForServer holds the test
            // until each condition is true.
            compose.onNode(isToggleable()).assertIsOn().performClick()
            compose.waitForServer { deviceTokens().isEmpty() }
            compose.onNode(isToggleable()).assertIsOff().performClick()
            compose.waitForServer { ServiceLocator.session.pushEnabled && deviceTokens() == listOf("fcm-account") }
            compose.onNode(isToggleable()).assertIsOn()
            compose.tap("Abrir el sitio web")
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            compose.tap("Cerrar sesión")
            compose.onNode(hasText("Cerrar sesión") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Correo electrónico")
            assertFalse(ServiceLocator.session.isLoggedIn())
        }
    }

    /**
     * onNewToken runs with no activity open. The loop checks the server every 50 ms for up to 10
     * seconds until the list holds only the new token.
     */
    @Test fun pushTokenMessageAndNotificationTap() {
        val service = Robolectric.buildService(LiveQrMessagingService::class.java).create().get()
        service.onNewToken("fcm-nuevo")
        val deadline = System.currentTimeMillis() + 10_000
        while (deviceTokens() != listOf("fcm-nuevo") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("fcm-nuevo"), deviceTokens())

        launch().use {
            compose.waitForText(email)
            // A message carrying only data must still post a notification and bring the open app
            // to the notices screen.
            service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("k", "v").build())
            compose.waitForText("Avisos de escaneo")
        }
        val posted = shadowOf(notifications()).allNotifications.single()
        assertEquals("Pulsera escaneada", posted.extras.getString("android.title"))
        NavigationBus.consume()

        // The notification's content intent must carry the route "notifications", and launching
        // MainActivity with that intent must open the notices screen directly.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("notifications", tap.getStringExtra("route"))
        ActivityScenario.launch<MainActivity>(tap).use { compose.waitForText("Avisos de escaneo") }
    }

    @Test fun backgroundSyncIsScheduledAndNotifiesNewScans() {
        // The unique sync work must already be enqueued exactly once after setup, before any
        // worker runs.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("liveqr_scan_sync").get()
        assertEquals(1, infos.size)
        val profile = createProfile("Gael Ríos")
        Stub.visit(profile.publicUrl!!)
        val worker = TestListenableWorkerBuilder<ScanSyncWorker>(app).build()
        // doWork must succeed and post exactly one notification, and its text must name the
        // profile whose public link was visited.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val posted = shadowOf(notifications()).allNotifications.single()
        assertEquals("Se escaneó la pulsera de Gael Ríos.", posted.extras.getString("android.text"))
    }
}
