/*
 * Drives the login and registration screens end to end under Robolectric by launching MainActivity
 * and acting on widgets through the Compose test rule, finding each one by its visible text. Every
 * test starts from the state that prepare() leaves. signUp() makes an account and returns its
 * email, and ServiceLocator.session.clear() then drops the session so the activity opens at login.
 * Assertions read both the screen and ServiceLocator.session, so a flow passes only if the UI and
 * the stored session agree.
 */
package com.dalvilix.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import com.dalvilix.app.core.ServiceLocator
import com.google.zxing.client.android.Intents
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
class AuthJobsTest {
    @get:Rule val compose = appComposeRule()

    @Before fun setUp() = prepare()

    /**
     * Each launch is wrapped in use, so the scenario is closed before the next launch or the
     * assertions after it.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * The first launch has no session and must show login. After signUp, a second launch must go
     * straight to home, which is recognised by the account's email appearing on screen.
     */
    @Test fun startOpensLoginWithoutSessionAndHomeWithOne() {
        launch().use {
            compose.onNodeWithText("Iniciar sesión").assertIsDisplayed()
            compose.onNodeWithText("Correo electrónico").assertIsDisplayed()
        }
        val email = signUp()
        launch().use { compose.waitForText(email) }
    }

    @Test fun loginWithEmailAndPasswordOpensHome() {
        val email = signUp()
        ServiceLocator.session.clear()
        launch().use {
            // The email is typed in upper case and padded with spaces, so this login passes only
            // if the email is trimmed and matched without regard to case.
            compose.type("Correo electrónico", " ${email.uppercase()} ")
            compose.type("Contraseña", "Secreta123")
            compose.tap("Iniciar sesión")
            compose.waitForText(email)
        }
    }

    /**
     * The first tap has no password and must be stopped on the form. The second uses a wrong
     * password and must show the server's message, and the session must stay empty.
     */
    @Test fun loginChecksFieldsAndShowsTheServersMessage() {
        val email = signUp()
        ServiceLocator.session.clear()
        launch().use {
            compose.type("Correo electrónico", email)
            compose.tap("Iniciar sesión")
            compose.onNodeWithText("Escribe tu correo y contraseña.").assertIsDisplayed()
            compose.type("Contraseña", "Incorrecta9")
            compose.tap("Iniciar sesión")
            compose.waitForText("Correo o contraseña incorrectos.")
            assertFalse(ServiceLocator.session.isLoggedIn())
        }
    }

    /**
     * A fresh email is registered through the form along with the code from freeCode(). Step 1 of
     * activation must then open with that same code already shown.
     */
    @Test fun registerWithBraceletCodeOpensActivationWithThatCode() {
        val email = uniqueEmail()
        signUp()
        val code = freeCode()
        ServiceLocator.session.clear()
        launch().use { scenario ->
            compose.tap("¿No tienes cuenta? Regístrate")
            compose.type("Correo electrónico", email)
            compose.type("Contraseña", "Segura123")
            compose.type("Código de pulsera", code)
            // The terms checkbox must be the only toggleable node on the form, since onNode fails
            // when more than one node matches.
            compose.onNode(isToggleable()).performClick()
            compose.tap("Registrarme")
            compose.waitForText("Paso 1 de 2 · Código")
            compose.onNodeWithText(code).assertIsDisplayed()
            assertEquals(email, ServiceLocator.session.email)
            // Activating then lands on home alone: Back leaves the app, not back to activation.
            compose.tap("Validar código")
            compose.waitForText("Paso 2 de 2 · Datos médicos")
            compose.type("Nombre completo *", "Nora Vidal")
            compose.type("Teléfono de emergencia *", "5512345678")
            compose.tap("Guardar y activar")
            compose.waitForText("Nora Vidal")
            // Back must finish the activity here, so activation must not remain in the back stack
            // beneath home.
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertTrue(it.isFinishing)
            }
        }
    }

    /**
     * Each input is fixed just enough to reach the next check, so the messages must appear in
     * order: first email, then password, then terms. No session may exist at the end.
     */
    @Test fun registerChecksEmailPasswordAndTerms() {
        launch().use {
            compose.tap("¿No tienes cuenta? Regístrate")
            compose.type("Correo electrónico", "sin-arroba")
            compose.tap("Registrarme")
            compose.onNodeWithText("Escribe un correo válido.").assertIsDisplayed()
            compose.type("Correo electrónico", "@test.example")
            // Each weak password breaks one rule: the first is too short, the second has no upper
            // case letter and the third has no digit. All three must give the same message, and
            // the field is cleared after each try.
            for (weak in listOf("Corta1", "sinmayuscula1", "SinNumeroAqui")) {
                compose.type("Contraseña", weak)
                compose.tap("Registrarme")
                compose.onNodeWithText("La contraseña debe tener 8 caracteres, una mayúscula y un número.").assertIsDisplayed()
                compose.onNodeWithText("Contraseña").performTextClearance()
            }
            compose.type("Contraseña", "Segura123")
            compose.tap("Registrarme")
            compose.onNodeWithText("Debes aceptar los Términos y Condiciones.").assertIsDisplayed()
            assertFalse(ServiceLocator.session.isLoggedIn())
        }
    }

    /**
     * Robolectric records the scanner launch as a started activity for result, and the test
     * answers it by hand: first with a cancelled result, then with a scanned code.
     */
    @Test fun scannedQrFillsTheCodeAndACancelledScanShowsAnError() {
        launch().use { scenario ->
            compose.tap("¿No tienes cuenta? Regístrate")
            compose.tap("Escanear el QR de la pulsera")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                // The class name of the started intent shows that the tap launched the capture
                // activity, not some other screen.
                assertTrue(request.intent.component!!.className.endsWith("CaptureActivity"))
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
            }
            compose.waitForText("Escaneo cancelado", substring = true)
            compose.tap("Escanear el QR de la pulsera")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                // The code is placed in the Intents.Scan.RESULT extra, which ScanContract reads
                // back as the contents of the result.
                val result = Intent().putExtra(Intents.Scan.RESULT, "BRQ-1000-0000-0000-0003")
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
            }
            compose.waitForText("BRQ-1000-0000-0000-0003")
            // After a good scan, the earlier cancel message must be gone. It is searched for as a
            // substring, so the check fails if any part of it is still shown.
            assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Escaneo cancelado", true)).fetchSemanticsNodes().isEmpty())
        }
    }
}
