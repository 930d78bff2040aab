/*
 * Builds the account screen: a session card, a switch for scan notifications, two buttons that
 * open web pages, and a logout button that asks for confirmation first. The starting push state is
 * read once from ServiceLocator.session and kept in three remembered flags. The switch and the
 * logout dialog both launch their work on one coroutine scope tied to this composable. The
 * toggling flag lets only one push enable or disable call run at a time, and it also disables the
 * logout button while that call is running. Logout finishes ServiceLocator.auth.logout() before it
 * calls onLoggedOut.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.DeviceInfo
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.InfoRow
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.components.ScreenHeader
import com.dalvilix.app.ui.components.SecondaryButton
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import kotlinx.coroutines.launch

/**
 * Account: the logged-in email, push toggle, links, and logout (with confirmation).
 */
@Composable
fun AccountScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // Compose cancels coroutines launched from this scope when AccountScreen leaves the
    // composition, so a push call or logout still running at that point is cancelled.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val session = ServiceLocator.session
    // This value comes from session.pushEnabled only on the first composition because remember has
    // no keys. After that, only the switch handler below changes it.
    var pushOn by remember { mutableStateOf(session.pushEnabled) }
    // This is true while a push enable or disable call is running. It greys out both the switch
    // and the logout button.
    var toggling by remember { mutableStateOf(false) }
    // When true, the confirmation AlertDialog at the bottom of this function is shown.
    var showLogout by remember { mutableStateOf(false) }

    GlassBackground {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(title = "Mi cuenta", onBack = onBack)
            // Only this inner column scrolls. The ScreenHeader above it stays fixed at the top.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            ) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text("Sesión", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
                    Spacer(Modifier.height(8.dp))
                    // A dash is shown when the session has no stored email, that is, when it is
                    // null.
                    InfoRow(label = "Correo", value = session.email ?: "—")
                    InfoRow(label = "Dispositivo", value = DeviceInfo.name())
                    InfoRow(label = "App", value = "1.6.0")
                }

                Spacer(Modifier.height(12.dp))

                GlassCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Avisos de escaneo", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
                            Text(
                                "Recibe una notificación cuando alguien escanee tu pulsera.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = TextSecondary,
                            )
                        }
                        // The switch is controlled: checked follows pushOn, which changes only
                        // when the launched call finishes. The thumb therefore stays where it was
                        // until the call has a result. The early return in the handler drops a
                        // second tap that arrives before enabled=false has been applied.
                        Switch(
                            checked = pushOn,
                            enabled = !toggling,
                            onCheckedChange = { wantOn ->
                                if (toggling) return@Switch
                                toggling = true
                                scope.launch {
                                    if (wantOn) {
                                        // enable() returns the state to show. If it returns false,
                                        // the switch stays off even though the user turned it on.
                                        pushOn = ServiceLocator.push.enable()
                                    } else {
                                        // The result of disable() is not read. The switch is set
                                        // to off after the call returns, whatever the call did.
                                        ServiceLocator.push.disable()
                                        pushOn = false
                                    }
                                    // This re-enables the switch and the logout button once the
                                    // push call has completed.
                                    toggling = false
                                }
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                                checkedTrackColor = Turquoise,
                                uncheckedTrackColor = NavyElevated,
                                uncheckedThumbColor = TextMuted,
                            ),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                GlassCard(Modifier.fillMaxWidth()) {
                    Text("Enlaces", style = MaterialTheme.typography.titleMedium, color = TextPrimary)
                    Spacer(Modifier.height(10.dp))
                    // Opens the address through the platform URI handler from LocalUriHandler, not
                    // through a view inside the app.
                    SecondaryButton("Abrir el sitio web", onClick = { uriHandler.openUri("https://www.wristband-app.example") })
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton("Términos y condiciones", onClick = { uriHandler.openUri("https://www.wristband-app.example/terminos") })
                }

                Spacer(Modifier.height(16.dp))

                // Disabled while toggling, so the logout dialog cannot be opened while a push call
                // is running.
                PrimaryButton(
                    text = "Cerrar sesión",
                    onClick = { showLogout = true },
                    enabled = !toggling,
                    icon = Icons.Rounded.Logout,
                )

                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Text("Acme Salud · v1.6.0", style = MaterialTheme.typography.labelMedium, color = TextMuted)
                }
                Spacer(Modifier.height(28.dp))
            }
        }
    }

    // Tapping outside the dialog or pressing Cancel only clears showLogout. Nothing else changes.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    scope.launch {
                        // The dialog closes first, and this coroutine then runs on its own.
                        // onLoggedOut is called only after logout() returns, so the caller acts on
                        // a session that has already been ended.
                        ServiceLocator.auth.logout()
                        onLoggedOut()
                    }
                }) { Text("Cerrar sesión") }
            },
            dismissButton = { TextButton(onClick = { showLogout = false }) { Text("Cancelar") } },
            title = { Text("¿Cerrar sesión?") },
            text = { Text("Podrás volver a entrar con tu correo y código en cualquier momento.") },
            containerColor = NavyElevated,
        )
    }
}
