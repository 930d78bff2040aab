/*
 * Shows the account sign-up form, where the user enters an email, a password and a bracelet code,
 * accepts the terms and submits. Text inputs and the acceptance flag live in saveable state, while
 * the error message and the loading flag are plain remembered state shared by the scanner
 * callbacks, the form and the submit handler. Pressing the primary button first runs local checks,
 * then calls the auth service in a coroutine and either reports the code through onRegistered or
 * shows the failure in the error banner.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.GlassTextField
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.LogoMark
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.components.SecondaryButton
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import com.dalvilix.app.ui.util.rememberQrScanner

import kotlinx.coroutines.launch

/**
 * Pantalla de alta con pulsera. El código de la pulsera se ingresa **a mano** o
 * se obtiene **escaneando el QR** físico de la pulsera.
 */
@Composable
fun RegisterScreen(onRegistered: (codigo: String) -> Unit, onBack: () -> Unit) {
    // The scope is bound to this composition, so a pending registration is cancelled if the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // These four values use rememberSaveable and survive rotation or process recreation. After a
    // rotation the typed email, password, code and checkbox remain, while the error banner is gone
    // and loading is back to false.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var codigo by rememberSaveable { mutableStateOf("") }
    var acepta by rememberSaveable { mutableStateOf(false) }
    // This single message slot feeds the banner. Local validation, the QR scanner and the server
    // response all write to it.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // A successful scan overwrites whatever code was typed and clears any previous error. Scan
    // failures use the same banner as form errors. The returned value is passed directly as the
    // scan button's onClick.
    val scannerLauncher = rememberQrScanner(
        onScanned = { leido -> codigo = leido; error = null },
        onError = { error = it },
    )

    GlassBackground {
        // verticalScroll together with imePadding lets the lower fields and the submit button be
        // scrolled above the soft keyboard instead of being hidden by it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Atrás", tint = TextPrimary)
                }
            }

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                LogoMark(size = 64.dp)
                Spacer(Modifier.height(14.dp))
                Text("Crea tu cuenta", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Activa tu pulsera en minutos.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSecondary,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(22.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                // Every input, the scan button and the checkbox are disabled while loading is
                // true, so the values being submitted cannot change mid-request.
                GlassTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = "Correo electrónico",
                    leadingIcon = Icons.Rounded.Email,
                    keyboardType = KeyboardType.Email,
                    enabled = !loading,
                )
                Spacer(Modifier.height(12.dp))
                GlassTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Contraseña",
                    leadingIcon = Icons.Rounded.Lock,
                    isPassword = true,
                    placeholder = "Mínimo 8 caracteres, una mayúscula y un número",
                    enabled = !loading,
                )
                Spacer(Modifier.height(12.dp))
                GlassTextField(
                    value = codigo,
                    onValueChange = { codigo = it },
                    label = "Código de pulsera",
                    leadingIcon = Icons.Rounded.VpnKey,
                    placeholder = "Ej. BRQ-1234-5678-9012-3456",
                    enabled = !loading,
                )
                Spacer(Modifier.height(10.dp))
                SecondaryButton(
                    text = "Escanear el QR de la pulsera",
                    onClick = scannerLauncher,
                    enabled = !loading,
                )

                // The banner only takes space when a message exists. Each submit attempt clears it
                // before the checks run again.
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(error!!)
                }

                Spacer(Modifier.height(14.dp))
                // The checkbox is the only control that sets acepta. Opening the terms link below
                // does not change it.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = acepta,
                        onCheckedChange = { acepta = it },
                        enabled = !loading,
                        colors = CheckboxDefaults.colors(
                            checkedColor = Turquoise,
                            uncheckedColor = TextMuted,
                            checkmarkColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                    )
                    Text("Acepto los Términos y Condiciones",
                        style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
                }
                TextButton(
                    onClick = { uriHandler.openUri("https://www.app-legal.example/terminos") },
                    modifier = Modifier.align(Alignment.Start),
                ) { Text("Leer los términos y condiciones") }

                Spacer(Modifier.height(6.dp))
                // The checks run in a fixed order and the first failure wins: the loading guard,
                // then the email, then the password, then acceptance. For example, "ana" as email
                // with a weak password shows only the email message.
                PrimaryButton(
                    text = if (loading) "Creando cuenta…" else "Registrarme",
                    onClick = {
                        if (loading) return@PrimaryButton
                        error = null
                        if (!email.contains("@")) { error = "Escribe un correo válido."; return@PrimaryButton }
                        val tieneDigito = password.any { it.isDigit() }
                        val tieneMay = password.any { it.isUpperCase() }
                        if (password.length < 8 || !tieneDigito || !tieneMay) {
                            // "Secreta12" passes: it has 9 characters, an uppercase S and digits.
                            // "secreta12" fails because it has no uppercase letter, and "Secret1"
                            // fails because it has only 7 characters.
                            error = "La contraseña debe tener 8 caracteres, una mayúscula y un número."
                            return@PrimaryButton
                        }
                        if (!acepta) { error = "Debes aceptar los Términos y Condiciones."; return@PrimaryButton }
                        loading = true
                        scope.launch {
                            try {
                                // The code is sent exactly as typed or scanned. acepta is always
                                // true at this point because of the earlier check.
                                ServiceLocator.auth.register(email, password, codigo, acepta)
                                // loading is cleared before onRegistered runs, so the form is not
                                // left in its busy state when the callback navigates away.
                                loading = false
                                onRegistered(codigo)
                            } catch (e: ApiException) {
                                loading = false
                                error = e.message
                            } catch (_: Exception) {
                                loading = false
                                // Any other exception shows this generic retry message instead of
                                // its own text.
                                error = "No se pudo crear la cuenta. Inténtalo de nuevo."
                            }
                        }
                    },
                    loading = loading,
                    icon = Icons.Rounded.QrCodeScanner,
                )
            }
            // The bottom spacer leaves room below the card when the form is scrolled to the end.
            Spacer(Modifier.height(20.dp))
        }
    }
}
