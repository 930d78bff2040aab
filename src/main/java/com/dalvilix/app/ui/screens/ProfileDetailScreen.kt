/*
 * Shows one medical profile chosen by uuid. A LaunchedEffect fetches it through
 * ServiceLocator.profiles and stores the result, a loading flag and an error message in remembered
 * state. The body picks a spinner, an error banner or scrolling cards from that state. A card for
 * the public link appears only when the profile has a non-blank URL, and it offers open, copy and
 * share actions. Deactivation takes two steps: a button raises a confirmation dialog, and its
 * confirm action calls delete, then either goes back on success or writes the failure into the
 * same error state the cards show.
 */
package com.dalvilix.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.ProfileDto
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.InfoRow
import com.dalvilix.app.ui.components.ScreenHeader
import com.dalvilix.app.ui.components.SecondaryButton
import com.dalvilix.app.ui.components.Tag
import com.dalvilix.app.ui.theme.GlassStroke
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import com.dalvilix.app.ui.util.Format
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ProfileDetailScreen(uuid: String, onBack: () -> Unit, onEdit: () -> Unit) {
    // This scope belongs to the composition and is used only for the delete call started from a
    // click; leaving the screen cancels it, so a pending delete stops with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current

    // These are plain remember states, so they survive recomposition but not a configuration
    // change, which starts over with loading true and a new fetch.
    var profile by remember { mutableStateOf<ProfileDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deleted by remember { mutableStateOf(false) }

    // Keyed on uuid: a new uuid cancels the running fetch and starts another, while the old
    // profile stays in state until it is replaced.
    LaunchedEffect(uuid) {
        // Setting loading first makes the when below show the spinner instead of the previous
        // uuid's profile; clearing error drops a message left from an earlier failure.
        loading = true; error = null
        // ApiException is caught before the general Exception so its own message reaches the
        // banner. Any other failure shows the fixed text instead; a cancelled fetch sets nothing.
        // finally clears loading on every path but cancellation, so the spinner cannot stick and a
        // replaced fetch does not clear the new one's spinner.
        try {
            profile = ServiceLocator.profiles.get(uuid)
        } catch (ex: ApiException) {
            error = ex.message
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            error = "No se pudo cargar la ficha."
        } finally {
            if (isActive) loading = false
        }
    }

    GlassBackground {
        Column(Modifier.fillMaxSize()) {
            // The subtitle stays null until a profile loads, but the edit action is offered even
            // while loading or after a failed load.
            ScreenHeader(
                title = "Ficha médica",
                subtitle = profile?.qrCode,
                onBack = onBack,
                action = {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Rounded.Edit, contentDescription = "Editar", tint = TextPrimary)
                    }
                },
            )

            // Order matters: loading is checked before profile, so a stale profile never shows
            // during a reload. The null branch shows the load error, or a fixed text when the
            // fetch ended without error and left profile null.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Turquoise, strokeWidth = 2.dp)
                }
                profile == null -> Column(Modifier.padding(20.dp)) {
                    ErrorBanner(error ?: "Ficha no disponible")
                }
                else -> {
                    // profile is a delegated state property, so the null check in the branch above
                    // cannot smart-cast it; the branch order is what rules out null here.
                    val p = profile!!
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    ) {
                        GlassCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(64.dp)
                                        .clip(CircleShape)
                                        .background(Turquoise.copy(alpha = 0.14f))
                                        .border(1.dp, Turquoise.copy(alpha = 0.35f), CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The avatar circle holds whatever Format.initials derives
                                    // from the full name; the Box clips to a circle before drawing
                                    // the fill and border so both follow that shape.
                                    Text(
                                        Format.initials(p.fullName),
                                        color = Turquoise,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.headlineSmall,
                                    )
                                }
                                Spacer(Modifier.width(14.dp))
                                // weight(1f) lets the name column take the width left after the 64
                                // dp avatar and 14 dp spacer, so a long name wraps instead of
                                // pushing past the card.
                                Column(modifier = Modifier.weight(1f)) {
                                    // A blank name, including one made only of spaces, shows the
                                    // placeholder instead of an empty heading.
                                    Text(p.fullName.ifBlank { "Sin nombre" }, color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
                                    Spacer(Modifier.height(4.dp))
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Tag(Format.bloodTypeLabel(p.bloodType), accent = true)
                                        // The flag is an integer: only 1 reads as active, so 0, 2
                                        // or any other value shows "Inactiva".
                                        val activeLabel = if (p.isActive == 1) "Activa" else "Inactiva"
                                        Tag(activeLabel)
                                    }
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            InfoRow("Nacimiento", Format.date(p.birthDate))
                            InfoRow("Escaneos", p.scanCount.toString())
                            // A null lastScanAt skips date formatting and shows the no-scans text.
                            InfoRow("Último aviso", p.lastScanAt?.let { Format.dateTime(it) } ?: "Sin escaneos")
                        }

                        Spacer(Modifier.height(12.dp))

                        GlassCard(Modifier.fillMaxWidth()) {
                            Text("Información médica", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            // Joining an empty list gives "", which ifBlank replaces, so no
                            // allergies shows "Ninguna registrada"; the conditions row follows the
                            // same rule.
                            InfoRow("Alergias", p.allergies.joinToString(", ").ifBlank { "Ninguna registrada" })
                            InfoRow("Condiciones", p.conditions.joinToString(", ").ifBlank { "Ninguna registrada" })
                            // Medications are left out entirely when the list is empty instead of
                            // getting a placeholder, and only each item's name is listed.
                            if (p.medications.isNotEmpty()) {
                                InfoRow("Medicamentos", p.medications.joinToString(", ") { it.name })
                            }
                            // Devices, notes and instructions get no placeholder, so an empty
                            // value reaches InfoRow as an empty string.
                            InfoRow("Dispositivos", p.devices.joinToString(", "))
                            InfoRow("Notas", p.conditionsDetails)
                            InfoRow("Indicaciones", p.assistanceInstructions)
                        }

                        Spacer(Modifier.height(12.dp))

                        GlassCard(Modifier.fillMaxWidth()) {
                            Text("Contactos", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            InfoRow("Emergencia", p.emergencyPhone)
                            InfoRow("Contacto", p.emergencyContactName)
                            InfoRow("Parentesco", p.emergencyContactRelationship)
                            // Blank parts are dropped before joining: name only gives "name", both
                            // give "name · phone", and neither gives an empty string.
                            InfoRow(
                                "Secundario",
                                listOfNotNull(
                                    p.secondaryContactName.takeIf { it.isNotBlank() },
                                    p.secondaryContactPhone.takeIf { it.isNotBlank() },
                                ).joinToString(" · "),
                            )
                            InfoRow("Médico", p.doctorName)
                            InfoRow("Tel. médico", p.doctorPhone)
                        }

                        // Copying the property into a local val lets the isNullOrBlank check
                        // smart-cast it to String inside the action lambdas below.
                        val publicUrl = p.publicUrl
                        if (!publicUrl.isNullOrBlank()) {
                            Spacer(Modifier.height(12.dp))
                            GlassCard(Modifier.fillMaxWidth()) {
                                Text("Ficha pública", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    "Cualquiera que escanee la pulsera verá esta ficha.",
                                    color = TextSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(12.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Each action gets the same URL: open hands it to the platform
                                    // URI handler, copy puts it on the clipboard as plain text,
                                    // and share sends it through a chooser.
                                    ActionIcon(Icons.Rounded.OpenInNew, "Abrir") { uriHandler.openUri(publicUrl) }
                                    ActionIcon(Icons.Rounded.ContentCopy, "Copiar") {
                                        clipboard.setText(AnnotatedString(publicUrl))
                                    }
                                    ActionIcon(Icons.Rounded.Share, "Compartir") { share(context, publicUrl) }
                                }
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        // This button only opens the confirmation dialog; the delete request is
                        // made from the dialog's confirm action.
                        SecondaryButton("Desactivar esta pulsera", onClick = { showDeleteConfirm = true })
                        // deleted is set only just before onBack, so this banner shows only if the
                        // screen stays on display after that navigation call.
                        if (deleted) {
                            Spacer(Modifier.height(10.dp))
                            ErrorBanner("La pulsera fue desactivada.")
                        }
                        // Only a failed deactivation sets error while the profile is shown.
                        error?.let {
                            Spacer(Modifier.height(10.dp))
                            ErrorBanner(it)
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }

    // The dialog is composed after the main layout and appears whenever the flag is true;
    // dismissing it or pressing cancel only clears the flag.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        // deleted and onBack run only when delete returns normally; on failure the
                        // screen stays and the message lands in error, which the profile view
                        // shows under the deactivate button.
                        try {
                            ServiceLocator.profiles.delete(uuid)
                            deleted = true
                            onBack()
                        } catch (ex: ApiException) {
                            error = ex.message
                        } catch (_: Exception) {
                            error = "No se pudo desactivar."
                        }
                    }
                }) { Text("Desactivar", color = Color(0xFFFF7A7A)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancelar") }
            },
            title = { Text("Desactivar la pulsera") },
            text = { Text("Cualquiera que la escanee dejará de ver esta ficha. Podrás reactivarla desde panel.example.") },
            containerColor = NavyElevated,
        )
    }
}

@Composable
private fun ActionIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Modifier order matters: clipping before background and clickable keeps the fill and the
    // touch ripple inside the rounded corners, and padding after clickable makes the whole padded
    // chip tappable.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, GlassStroke, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the label as its content description, so screen readers read the same word
        // that is shown next to it.
        Icon(icon, contentDescription = label, tint = Turquoise, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = TextPrimary, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Builds a plain-text ACTION_SEND intent with the URL after a fixed prefix, wraps it in a chooser
 * titled "Compartir ficha" and starts it from the given context, so the user picks the receiving
 * app each time.
 */
private fun share(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Ficha médica LiveQR: $url")
    }
    context.startActivity(Intent.createChooser(intent, "Compartir ficha"))
}
