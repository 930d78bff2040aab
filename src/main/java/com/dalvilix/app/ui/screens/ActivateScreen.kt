/*
 * Runs a two-step Compose screen that activates a bracelet. First the user types or scans a code,
 * and `validate` checks it with `ServiceLocator.profiles.previewBracelet`. Once the returned
 * preview is available, the screen swaps to a medical-data form whose `submit` sends a
 * `CreateProfileRequest` through `ServiceLocator.profiles.create`. The `preview` state alone
 * decides which step is drawn. `loading` and `error` are shared by both steps: `loading` blocks
 * re-entry into either action and disables inputs, while `error` feeds the banner of whichever
 * card is visible. A successful create calls `onActivated`.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.BraceletPreview
import com.dalvilix.app.data.CreateProfileRequest
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.GlassTextField
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.components.ScreenHeader
import com.dalvilix.app.ui.components.SecondaryButton
import com.dalvilix.app.ui.components.Tag
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.util.Format
import com.dalvilix.app.ui.util.rememberQrScanner
import kotlinx.coroutines.launch

/**
 * `initialCode` only seeds the code field on first composition, because `rememberSaveable` keeps
 * its stored value and ignores later changes to this argument.
 */
@Composable
fun ActivateScreen(
    initialCode: String = "",
    onActivated: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // `code` and the form fields use `rememberSaveable`, while `preview`, `loading` and `error`
    // use plain `remember`. After a configuration change the typed values survive, but `preview`
    // returns to null, so the screen falls back to step 1.
    var code by rememberSaveable { mutableStateOf(initialCode) }
    var preview by remember { mutableStateOf<BraceletPreview?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // form
    var fullName by rememberSaveable { mutableStateOf("") }
    // All fields are held as raw strings; the comma-separated ones are only split into lists
    // inside `submit`.
    var birthDate by rememberSaveable { mutableStateOf("") }
    var bloodType by rememberSaveable { mutableStateOf("") }
    var allergies by rememberSaveable { mutableStateOf("") }
    var emergencyPhone by rememberSaveable { mutableStateOf("") }
    var emergencyContact by rememberSaveable { mutableStateOf("") }
    var conditions by rememberSaveable { mutableStateOf("") }

    // A successful scan overwrites `code` and clears any old error, but it does not touch
    // `preview`. The scan button exists only in step 1, where `preview` is null or unavailable
    // anyway.
    val scanQr = rememberQrScanner(
        onScanned = { code = it; error = null },
        onError = { error = it },
    )

    // The `loading` guard stops a second coroutine from starting while one is in flight, and a
    // blank code is rejected locally with no network call. An available preview switches the UI to
    // step 2. An unavailable one is still stored in `preview`, but the step-1 condition keeps the
    // card shown with a message.
    fun validate() {
        if (loading) return
        error = null
        if (code.isBlank()) { error = "Escanea o escribe el código de la pulsera."; return }
        loading = true
        scope.launch {
            try {
                val p = ServiceLocator.profiles.previewBracelet(code)
                preview = p
                if (!p.available) {
                    // Branch order matters: `expired` is tested first, so a bracelet that is both
                    // expired and assigned reports expiry. Example: `available=false`,
                    // `expired=false`, `status="assigned"` gives the "already activated by another
                    // account" message.
                    error = when {
                        p.expired -> "Esa pulsera está vencida. Contacta a soporte."
                        p.status != "unassigned" -> "Esa pulsera ya fue activada por otra cuenta."
                        else -> "El código no está disponible."
                    }
                }
            } catch (e: ApiException) {
                // `ApiException` messages are shown as they come; any other exception gets a
                // generic message. The `finally` clears `loading` on every path.
                error = e.message
            } catch (e: Exception) {
                error = "No se pudo validar el código."
            } finally { loading = false }
        }
    }

    // Only the full name and the emergency phone are checked locally. The phone rule counts digits
    // only, so "+57 300 123-4567" has 12 digits and passes, while "555-12" has 5 and fails. The
    // request still carries the trimmed original text, not the digit string.
    fun submit() {
        if (loading) return
        error = null
        if (fullName.isBlank()) { error = "El nombre completo es obligatorio."; return }
        // validación local de teléfono de emergencia (obligatorio, 7-15 dígitos)
        val phoneDigits = emergencyPhone.filter { it.isDigit() }
        if (phoneDigits.length !in 7..15) {
            error = "El teléfono de emergencia debe tener entre 7 y 15 dígitos."
            return
        }
        loading = true
        scope.launch {
            try {
                // `braceletCode` prefers the code returned by the preview and falls back to the
                // trimmed typed code. Optional fields are sent trimmed even when empty.
                ServiceLocator.profiles.create(
                    CreateProfileRequest(
                        braceletCode = preview?.code ?: code.trim(),
                        fullName = fullName.trim(),
                        birthDate = birthDate.trim(),
                        bloodType = bloodType.trim(),
                        allergies = Format.splitList(allergies),
                        emergencyPhone = emergencyPhone.trim(),
                        emergencyContactName = emergencyContact.trim(),
                        conditions = Format.splitList(conditions),
                    )
                )
                // There is no `finally` here, so `loading` is reset on the success path and again
                // in each catch. It is cleared before `onActivated` runs.
                loading = false
                onActivated()
            } catch (e: ApiException) {
                loading = false; error = e.message
            } catch (e: Exception) {
                loading = false; error = "No se pudo activar la pulsera. Inténtalo de nuevo."
            }
        }
    }

    GlassBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            // The subtitle uses the same `available == true` test as the step switch, so the step
            // label always matches the card shown.
            ScreenHeader(
                title = "Activar pulsera",
                subtitle = if (preview?.available == true) "Paso 2 de 2 · Datos médicos" else "Paso 1 de 2 · Código",
                onBack = onBack,
            )

            // Step 1 shows whenever there is no preview or the preview is not available. The `!=
            // true` test alone already covers null.
            Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                // ===== Paso 1: código =====
                if (preview == null || preview?.available != true) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text(
                            "Escanea el QR impreso en tu pulsera o escribe el código.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextSecondary,
                        )
                        Spacer(Modifier.height(14.dp))
                        // The field is disabled while `loading`, so the code cannot change during
                        // a pending validation.
                        GlassTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = "Código de pulsera",
                            placeholder = "BRQ-1234-5678-9012-3456",
                            enabled = !loading,
                            leadingIcon = Icons.Rounded.VpnKey,
                        )
                        Spacer(Modifier.height(10.dp))
                        SecondaryButton(
                            text = "Escanear QR",
                            onClick = scanQr,
                            enabled = !loading,
                        )
                        // The banner appears only when `error` is non-null. The 12dp spacer is
                        // emitted inside the same `let`, so no gap remains when there is no error.
                        error?.let { Spacer(Modifier.height(12.dp)); ErrorBanner(it) }
                        Spacer(Modifier.height(14.dp))
                        PrimaryButton(
                            text = if (loading) "Validando…" else "Validar código",
                            onClick = { validate() },
                            loading = loading,
                            icon = Icons.Rounded.QrCodeScanner,
                        )
                    }
                } else {
                    // ===== Paso 2: formulario médico =====
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The accent tag falls back to the typed code if `preview` has no code.
                        // Color and size tags render only for non-blank values. The size tag
                        // carries its own leading spacer, while the spacer after the code tag is
                        // always emitted.
                        Tag(preview?.code ?: code, accent = true)
                        Spacer(Modifier.width(8.dp))
                        preview?.color?.takeIf { it.isNotBlank() }?.let { Tag(it) }
                        preview?.size?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.width(8.dp))
                            Tag("Talla $it")
                        }
                    }
                    Spacer(Modifier.height(14.dp))

                    GlassCard(Modifier.fillMaxWidth()) {
                        Text("Datos de quien usará la pulsera",
                            style = MaterialTheme.typography.titleMedium,
                            color = TextPrimary)
                        Spacer(Modifier.height(12.dp))
                        GlassTextField(
                            value = fullName, onValueChange = { fullName = it },
                            label = "Nombre completo *", enabled = !loading,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top) {
                            // Birth date and blood type are free text with placeholder hints only;
                            // neither is format-checked before submit.
                            GlassTextField(
                                value = birthDate, onValueChange = { birthDate = it },
                                label = "Nacimiento", modifier = Modifier.weight(1f),
                                enabled = !loading, placeholder = "AAAA-MM-DD",
                            )
                            GlassTextField(
                                value = bloodType, onValueChange = { bloodType = it },
                                label = "Sangre", modifier = Modifier.weight(1f),
                                enabled = !loading, placeholder = "Ej. O+",
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // Teléfono de emergencia: OBLIGATORIO.
                        GlassTextField(
                            value = emergencyPhone, onValueChange = { emergencyPhone = it },
                            label = "Teléfono de emergencia *", enabled = !loading,
                            keyboardType = KeyboardType.Phone,
                        )
                        Spacer(Modifier.height(12.dp))
                        GlassTextField(
                            value = emergencyContact, onValueChange = { emergencyContact = it },
                            label = "Nombre del contacto de emergencia", enabled = !loading,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Allergies and conditions are typed as one comma-separated string each
                        // and split with `Format.splitList` when the request is built.
                        GlassTextField(
                            value = allergies, onValueChange = { allergies = it },
                            label = "Alergias", enabled = !loading, placeholder = "Sepáralas con coma",
                        )
                        Spacer(Modifier.height(12.dp))
                        GlassTextField(
                            value = conditions, onValueChange = { conditions = it },
                            label = "Condiciones médicas", enabled = !loading,
                            placeholder = "Sepáralas con coma",
                        )

                        error?.let { Spacer(Modifier.height(12.dp)); ErrorBanner(it) }
                        Spacer(Modifier.height(16.dp))
                        PrimaryButton(
                            text = if (loading) "Activando…" else "Guardar y activar",
                            onClick = { submit() },
                            loading = loading,
                            icon = Icons.Rounded.CheckCircle,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Clearing `preview` and `error` returns to step 1 with the previous code
                        // still in the field. The form fields keep their values for a later step
                        // 2.
                        SecondaryButton(
                            text = "Usar otro código",
                            onClick = { preview = null; error = null },
                            enabled = !loading,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                // This notice is static text outside the step branch, so it shows on both steps.
                Text(
                    "La información médica se guarda cifrada. Solo se muestra a quien escanee la pulsera.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextMuted,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
