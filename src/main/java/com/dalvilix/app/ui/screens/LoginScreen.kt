/*
 * Renders the sign-in screen and runs its login request. Email and password live in saveable
 * state, so typed input survives activity recreation, while the error and loading flags are plain
 * remembered state that resets to empty and idle. Pressing the primary button calls the local
 * submit function, which checks the fields and then launches the login call on the composition's
 * coroutine scope. The loading flag drives the whole screen during the request: it disables the
 * inputs and the register link, changes the button text and shows an extra spinner.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.GlassTextField
import com.dalvilix.app.ui.components.LogoMark
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import kotlinx.coroutines.launch

/**
 * The two callbacks hand navigation to the caller: onLoggedIn runs only after a successful login,
 * and onGoRegister is wired directly to the register link.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onGoRegister: () -> Unit) {
    // The scope belongs to this composition, so leaving the screen cancels any login still in
    // flight.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    fun submit() {
        // Ignores taps while a request is running, so repeated presses cannot start a second
        // login.
        if (loading) return
        // Clears the previous message first, so a retry that passes validation does not keep
        // showing a stale error during the request.
        error = null
        // isBlank treats whitespace-only input such as "   " as empty. Non-blank values are sent
        // exactly as typed, without trimming.
        if (email.isBlank() || password.isBlank()) {
            error = "Escribe tu correo y contraseña."
            return
        }
        loading = true
        scope.launch {
            try {
                // Suspends until the auth call returns. If it throws, onLoggedIn is skipped and
                // one of the catch blocks sets the error.
                ServiceLocator.auth.login(email, password)
                // Resets loading before navigating, so the screen is idle again if it stays in the
                // back stack.
                loading = false
                onLoggedIn()
            } catch (e: ApiException) {
                loading = false
                // Shows the exception's own message in the banner as-is.
                error = e.message
            } catch (e: Exception) {
                // Any other failure gets a fixed generic message instead of its technical text.
                loading = false
                error = "Ocurrió un error. Inténtalo de nuevo."
            }
        }
    }

    GlassBackground {
        // verticalScroll together with imePadding keeps the fields and button reachable when the
        // keyboard takes up part of the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(36.dp))

            // Header / marca
            LogoMark(size = 78.dp)
            Spacer(Modifier.height(18.dp))
            Text("LiveQR Medical", color = TextPrimary, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(6.dp))
            Text("Bienvenido", color = Turquoise, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Administra tus pulseras y la información médica de tu familia.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(26.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                GlassTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = "Correo electrónico",
                    keyboardType = KeyboardType.Email,
                    enabled = !loading,
                    leadingIcon = Icons.Rounded.Email
                )
                Spacer(Modifier.height(12.dp))
                GlassTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Contraseña",
                    isPassword = true,
                    enabled = !loading,
                    leadingIcon = Icons.Rounded.Lock
                )
                // The banner and its spacer are only composed while an error is set, so no gap is
                // left when there is none.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(it)
                }
                Spacer(Modifier.height(18.dp))
                PrimaryButton(
                    text = if (loading) "Entrando…" else "Iniciar sesión",
                    onClick = { submit() },
                    loading = loading,
                    icon = Icons.Rounded.Login
                )
            }

            Spacer(Modifier.height(14.dp))
            // Opens a fixed external page through the platform URI handler. Unlike the register
            // link, this button stays enabled during loading.
            TextButton(onClick = { uriHandler.openUri("https://www.account-portal.example/forgot") }) {
                Text("Olvidé mi contraseña", color = TextSecondary, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.height(4.dp))
            // Disabled while loading, so the user cannot leave the screen mid-request.
            TextButton(enabled = !loading, onClick = onGoRegister) {
                Text("¿No tienes cuenta? Regístrate", color = Turquoise, style = MaterialTheme.typography.labelLarge)
            }

            // Adds a second progress indicator below the links, alongside the button's own loading
            // state.
            if (loading) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(color = Turquoise, strokeWidth = 2.dp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
