/*
 * Covers bracelet activation, the home list, and the profile detail, edit and deactivate flows.
 * Each test starts with a signed-up account and launches MainActivity. Profiles are made either
 * through the UI or with createProfile. Results are checked both on screen and by reading
 * ServiceLocator.profiles afterwards, so a screen that looks right but did not save still fails.
 * Several tests swap the session token for an invalid one partway through, to check that auth
 * errors are shown and, on home, that they end the session.
 */
package com.dalvilix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import com.dalvilix.app.core.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProfileJobsTest {
    @get:Rule val compose = appComposeRule()

    @Before fun setUp() {
        prepare()
        signUp()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Waits for the profile on home, taps it, then waits for the medical section, so that the
     * calls after this one run on the detail screen.
     */
    private fun openProfile(name: String) {
        compose.waitForText(name)
        compose.tap(name)
        compose.waitForText("Información médica")
    }

    /**
     * The allergies field holds an empty middle item and a trailing space. The saved profile must
     * keep only the two trimmed names, as Format.splitList would give.
     */
    @Test fun activateBraceletCreatesProfileAndReturnsHome() {
        val code = freeCode()
        launch().use {
            compose.waitForText("Aún no tienes pulseras activas")
            compose.tap("Activar pulsera")
            compose.type("Código de pulsera", code)
            compose.tap("Validar código")
            compose.waitForText("Paso 2 de 2 · Datos médicos")
            compose.type("Nombre completo *", "Ana Ruiz")
            // This phone number has spaces and a plus sign but 12 digits, which lies inside the
            // range of 7 to 15, so it must be accepted.
            compose.type("Teléfono de emergencia *", "+52 55 1234 5678")
            compose.type("Alergias", "Penicilina, , Látex ")
            compose.tap("Guardar y activar")
            compose.waitForText("Ana Ruiz")
            compose.onNodeWithText(code).assertIsDisplayed()
        }
        val profile = runBlocking { ServiceLocator.profiles.list() }.single()
        assertEquals(listOf("Penicilina", "Látex"), profile.allergies)
    }

    @Test fun activateChecksCodeBraceletNameAndPhone() {
        launch().use {
            compose.waitForText("Activar pulsera")
            compose.tap("Activar pulsera")
            compose.tap("Validar código")
            compose.onNodeWithText("Escanea o escribe el código de la pulsera.").assertIsDisplayed()
            // Each code is paired with the message the code step must show for it: taken by
            // another account, expired, or not found.
            val messages = mapOf(
                "BRQ-2000-0000-0000-0001" to "Esa pulsera ya fue activada por otra cuenta.",
                "BRQ-3000-0000-0000-0001" to "Esa pulsera está vencida. Contacta a soporte.",
                "BRQ-9999-0000-0000-0000" to "No encontramos esa pulsera. Revisa el código.",
            )
            for ((code, message) in messages) {
                // The field is cleared before each code, so that only the current code is sent for
                // validation.
                compose.onNodeWithText("Código de pulsera").performTextClearance()
                compose.type("Código de pulsera", code)
                compose.tap("Validar código")
                compose.waitForText(message)
            }
            compose.onNodeWithText("Código de pulsera").performTextClearance()
            compose.type("Código de pulsera", freeCode())
            compose.tap("Validar código")
            compose.waitForText("Paso 2 de 2 · Datos médicos")
            // A name made only of spaces must count as empty.
            compose.type("Nombre completo *", "   ")
            compose.tap("Guardar y activar")
            compose.onNodeWithText("El nombre completo es obligatorio.").assertIsDisplayed()
            compose.type("Nombre completo *", "Luis")
            // "55-12-34" has only 6 digits, one under the minimum of 7.
            compose.type("Teléfono de emergencia *", "55-12-34")
            compose.tap("Guardar y activar")
            compose.onNodeWithText("El teléfono de emergencia debe tener entre 7 y 15 dígitos.").assertIsDisplayed()
        }
        // No profile may exist at the end, since every attempt was refused.
        assertTrue(runBlocking { ServiceLocator.profiles.list() }.isEmpty())
    }

    /**
     * A single visit to the public link must show on home as one scan. A profile created after
     * launch must appear only once the refresh button reloads the list.
     */
    @Test fun homeShowsProfilesStatsAndRefresh() {
        val profile = createProfile("Marta Gil")
        Stub.visit(profile.publicUrl!!)
        launch().use {
            compose.waitForText("Marta Gil")
            compose.onNodeWithText("escaneos hoy").assertIsDisplayed()
            compose.onNodeWithText("1 escaneo").assertIsDisplayed()
            createProfile("Pablo Gil")
            compose.onNodeWithContentDescription("Actualizar").performClick()
            compose.waitForText("Pablo Gil")
            compose.onNodeWithText("pulseras").assertIsDisplayed()
        }
    }

    /**
     * After logout, a session saved with an invalid token must make home show the expiry message
     * and clear the stored session.
     */
    @Test fun homeAuthErrorClearsTheSession() {
        runBlocking { ServiceLocator.auth.logout() }
        ServiceLocator.session.save("token-caducado", "x@test.example", 1)
        launch().use {
            compose.waitForText("Tu sesión expiró. Inicia sesión de nuevo.")
            assertFalse(ServiceLocator.session.isLoggedIn())
        }
    }

    /**
     * Every action works on the profile's public URL. Abrir must open it with a view intent,
     * Copiar must put it on the clipboard, and Compartir must wrap a text that ends with it inside
     * a chooser intent.
     */
    @Test fun profileDetailShowsCardsAndOpensCopiesSharesTheLink() {
        val profile = createProfile("Sara Paz")
        launch().use {
            openProfile("Sara Paz")
            compose.onNodeWithText("Información médica").assertIsDisplayed()
            compose.onNodeWithText("5512345678").assertIsDisplayed()
            compose.tap("Abrir")
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(profile.publicUrl, opened.dataString)
            compose.tap("Copiar")
            val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals(profile.publicUrl, clipboard.primaryClip!!.getItemAt(0).text.toString())
            compose.tap("Compartir")
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(profile.publicUrl!!))
        }
    }

    @Test fun editProfileSavesAndDetailShowsNewData() {
        val profile = createProfile("Eva Luna")
        launch().use {
            openProfile("Eva Luna")
            compose.onNodeWithContentDescription("Editar").performClick()
            compose.waitForText("Editar ficha")
            compose.waitForText("Datos del portador")
            // The old name is cleared by finding the field through its current text, before the
            // new name is typed.
            compose.onNodeWithText("Eva Luna").performTextClearance()
            compose.type("Nombre completo *", "Eva Luna Sol")
            compose.type("Médico tratante", "Dra. Vega")
            compose.tap("Guardar cambios")
            compose.waitForText("Ficha médica")
            compose.waitForText("Eva Luna Sol")
            compose.onNodeWithText("Dra. Vega").assertIsDisplayed()
        }
        // The doctor must be saved, and the QR code must stay the same, so editing must not change
        // which bracelet the profile is linked to.
        val saved = runBlocking { ServiceLocator.profiles.get(profile.uuid) }
        assertEquals("Dra. Vega", saved.doctorName)
        assertEquals(profile.qrCode, saved.qrCode)
    }

    /**
     * The invalid token makes the edit screen's load fail. Once the real token is back, Save must
     * stay disabled, so the half-filled form cannot overwrite the profile. The blood type must
     * still read "O+" afterwards.
     */
    @Test fun editAfterAFailedLoadCannotWipeTheProfile() {
        val profile = createProfile("Rita Sol")
        val token = ServiceLocator.session.token!!
        launch().use {
            openProfile("Rita Sol")
            ServiceLocator.session.save("token-caducado", "x@test.example", 1)
            compose.onNodeWithContentDescription("Editar").performClick()
            compose.waitForText("Tu sesión expiró. Inicia sesión de nuevo.")
            ServiceLocator.session.save(token, "x@test.example", 1)
            compose.type("Nombre completo *", "Rita")
            compose.type("Teléfono de emergencia *", "5512345678")
            // Clicking the disabled button must do nothing. waitForIdle lets any work that did
            // start finish before the stored profile is read.
            compose.onNodeWithText("Guardar cambios").assertIsNotEnabled().performClick()
            compose.waitForIdle()
        }
        assertEquals("O+", runBlocking { ServiceLocator.profiles.get(profile.uuid) }.bloodType)
    }

    @Test fun editChecksNameAndPhone() {
        createProfile("Iker Sanz")
        launch().use {
            openProfile("Iker Sanz")
            compose.onNodeWithContentDescription("Editar").performClick()
            compose.waitForText("Datos del portador")
            compose.onNodeWithText("Iker Sanz").performTextClearance()
            compose.tap("Guardar cambios")
            compose.onNodeWithText("El nombre completo es obligatorio.").assertIsDisplayed()
            compose.type("Nombre completo *", "Iker")
            compose.onNodeWithText("5512345678").performTextClearance()
            // This number has 16 digits, one over the maximum of 15.
            compose.type("Teléfono de emergencia *", "1234567890123456")
            compose.tap("Guardar cambios")
            compose.onNodeWithText("El teléfono de emergencia debe tener entre 7 y 15 dígitos.").assertIsDisplayed()
        }
    }

    /**
     * After confirming, the profile must show as inactive and stay listed, and the server must
     * store isActive as 0.
     */
    @Test fun deactivateBraceletAfterConfirmationGoesBack() {
        val profile = createProfile("Teo Mar")
        launch().use {
            openProfile("Teo Mar")
            compose.tap("Desactivar esta pulsera")
            // The match is limited to the dialog, so only the confirm button is clicked.
            compose.onNode(hasText("Desactivar") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Inactiva")
            compose.onNodeWithText("Teo Mar").assertIsDisplayed()
        }
        assertEquals(0, runBlocking { ServiceLocator.profiles.get(profile.uuid) }.isActive)
    }

    /**
     * An invalid token at confirm time makes deactivation fail. The error must then appear on the
     * detail screen, which must still show the profile.
     */
    @Test fun deactivateFailureIsShownOnTheDetail() {
        createProfile("Gala Rey")
        launch().use {
            openProfile("Gala Rey")
            ServiceLocator.session.save("token-caducado", "x@test.example", 1)
            compose.tap("Desactivar esta pulsera")
            compose.onNode(hasText("Desactivar") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Tu sesión expiró. Inicia sesión de nuevo.")
            compose.onNodeWithText("Gala Rey").assertIsDisplayed()
        }
    }
}
