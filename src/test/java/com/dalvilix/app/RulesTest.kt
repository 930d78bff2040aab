/*
 * Checks two app rules under Robolectric: Routes.activate builds the "activate" route with an
 * optional URL-encoded code, omitting a blank code, and auth.logout() leaves the session logged
 * out even when the server rejects the call.
 */
package com.dalvilix.app

import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.ui.navigation.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun activateRouteEncodesTheCodeAndDropsABlankOne() {
        assertEquals("activate", Routes.activate(""))
        assertEquals("activate", Routes.activate("   "))
        // The space becomes %20 and the slash %2F, so the code survives as one query value.
        assertEquals("activate?code=BRQ%201%2F2", Routes.activate("BRQ 1/2"))
    }

    @Test fun logoutClearsTheSessionEvenWhenTheServerFails() {
        prepare()
        // A token the server does not recognise makes the logout request fail.
        ServiceLocator.session.save("token-desconocido", "x@test.example", 1)
        runBlocking { ServiceLocator.auth.logout() }
        assertFalse(ServiceLocator.session.isLoggedIn())
    }
}
