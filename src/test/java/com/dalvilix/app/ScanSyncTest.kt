/*
 * Tests ScanSync.syncOnce against the stub server: 0 when logged out or when nothing is new, -1
 * when the scan query fails, otherwise the number of scans above the session's lastScanId cursor.
 * Each Stub.visit counts as one scan, and each test starts from prepare().
 */
package com.dalvilix.app

import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.push.ScanSync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScanSyncTest {
    @Before fun setUp() = prepare()

    private fun sync(notify: Boolean = true) = runBlocking { ScanSync.syncOnce(app, notify) }
    /**
     * Reads the text extra of every notification posted so far.
     */
    private fun texts() = shadowOf(notifications()).allNotifications.map { it.extras.getString("android.text") }

    @Test fun loggedOutOrFailedQuery() {
        assertEquals(0, sync())
        ServiceLocator.session.save("token-desconocido", "x@test.example", 1)
        // With a token the server rejects, the query fails and the result is -1 rather than 0.
        assertEquals(-1, sync())
    }

    @Test fun firstRunSetsTheCursorAndNotifiesOnlyARecentScan() {
        signUp()
        assertEquals(0, sync())
        val profile = createProfile("Olga Ruiz")
        Stub.visit(profile.publicUrl!!)
        val saved = TimeZone.getDefault()
        try {
            // Read two hours behind the server's clock, the scan is no longer within the hour.
            TimeZone.setDefault(SimpleTimeZone(saved.getOffset(System.currentTimeMillis()) + 2 * 3_600_000, "ahead"))
            assertEquals(0, sync())
        } finally {
            TimeZone.setDefault(saved)
        }
        val cursor = ServiceLocator.session.lastScanId
        assertTrue(cursor > 0)
        assertTrue(texts().isEmpty())

        // Resetting the cursor repeats the first run under the real clock, so the same scan is now
        // recent and the cursor lands on the same id.
        ServiceLocator.session.lastScanId = 0
        assertEquals(1, sync())
        assertEquals(listOf("Se escaneó la pulsera de Olga Ruiz."), texts())
        assertEquals(cursor, ServiceLocator.session.lastScanId)
    }

    @Test fun laterRunsNotifyOnlyScansAboveTheCursor() {
        signUp()
        val profile = createProfile("Hugo Paz")
        Stub.visit(profile.publicUrl!!)
        // With notify = false, the cursor still advances, so the next run finds nothing new.
        sync(notify = false)
        assertEquals(0, sync())

        Stub.visit(profile.publicUrl!!)
        assertEquals(1, sync())
        Stub.visit(profile.publicUrl!!)
        Stub.visit(profile.publicUrl!!)
        // Two scans in one run yield one summary notification, not two.
        assertEquals(2, sync())
        assertEquals(
            listOf("Se acaba de escanear la pulsera de Hugo Paz.", "2 escaneos nuevos en tus pulseras."),
            texts().sortedBy { it!!.first().isDigit() },
        )

        Stub.visit(profile.publicUrl!!)
        // The silent run still consumes the scan, so no third notification appears.
        assertEquals(1, sync(notify = false))
        assertEquals(0, sync())
        assertEquals(2, texts().size)
    }
}
