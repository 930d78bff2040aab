/*
 * Loads one profile by its uuid through ServiceLocator.profiles.get and copies each value into its
 * own Compose state. It shows those values as an editable form split into cards, then checks them
 * and sends them back through ServiceLocator.profiles.update, calling onSaved on success. Four
 * shared flags control the UI: loading shows a spinner in place of the form, loaded enables the
 * save button, saving locks every input, and error drives the banner. The load must succeed before
 * a save can start. ToggleRow draws the three switches that decide what the public profile shows.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.CreateProfileRequest
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.GlassTextField
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.components.ScreenHeader
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import com.dalvilix.app.ui.util.Format
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pantalla de edición del portador asociado a un QR específico.
 */
@Composable
fun EditProfileScreen(
    uuid: String,
    onSaved: () -> Unit,
    onBack: () -> Unit
) {
    // This scope is tied to the composition, so a save still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Starts as true so the first frame shows the spinner instead of an empty form before the
    // LaunchedEffect runs.
    val loading = remember { mutableStateOf(true) }
    // True only once the profile has loaded, so a failed load cannot save empty fields over it.
    val loaded = remember { mutableStateOf(false) }
    // save() sets this before it launches the request, and every finishing branch clears it.
    // save() reads it to ignore repeated calls, and every input uses it for enabled.
    val saving = remember { mutableStateOf(false) }
    // Null hides the banner. Load failures, validation and save failures set it, and each new load
    // and each save attempt clears it.
    val error = remember { mutableStateOf<String?>(null) }

    // qrCode actual: se reenvía sin cambios al guardar.
    val qrCode = remember { mutableStateOf("") }

    val fullName = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val bloodType = remember { mutableStateOf("") }
    // List fields are held as one editable string. On load the list is joined with ", ", so
    // ["Penicilina", "Látex"] becomes "Penicilina, Látex". On save the text is passed through
    // Format.splitList, and conditions and devices work the same way.
    val allergies = remember { mutableStateOf("") }
    val emergencyPhone = remember { mutableStateOf("") }
    val emergencyContactName = remember { mutableStateOf("") }
    val emergencyContactRelation = remember { mutableStateOf("") }
    val secondaryName = remember { mutableStateOf("") }
    val secondaryPhone = remember { mutableStateOf("") }
    val doctorName = remember { mutableStateOf("") }
    val doctorPhone = remember { mutableStateOf("") }
    val conditions = remember { mutableStateOf("") }
    val conditionsDetails = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf("") }
    val devicesNotes = remember { mutableStateOf("") }
    val assistanceInstructions = remember { mutableStateOf("") }

    // The three visibility flags default to true until a profile loads. After that they hold the
    // server's values.
    val showPhoto = remember { mutableStateOf(true) }
    val showMedical = remember { mutableStateOf(true) }
    val showContact = remember { mutableStateOf(true) }

    // Runs again whenever uuid changes, so loading, loaded and error are reset first. On any failure
    // the fields keep their earlier values, which are the empty defaults on first entry, and saving
    // stays off.
    LaunchedEffect(uuid) {
        loading.value = true
        loaded.value = false
        error.value = null
        try {
            // The fields are assigned only after get returns. A failed request therefore changes
            // none of them and jumps straight to a catch.
            val profile = ServiceLocator.profiles.get(uuid)
            // A null code becomes "". The header then turns a blank code into a null subtitle.
            qrCode.value = profile.qrCode.orEmpty()
            fullName.value = profile.fullName
            birthDate.value = profile.birthDate
            bloodType.value = profile.bloodType
            allergies.value = profile.allergies.joinToString(", ")
            emergencyPhone.value = profile.emergencyPhone
            emergencyContactName.value = profile.emergencyContactName
            emergencyContactRelation.value = profile.emergencyContactRelationship
            secondaryName.value = profile.secondaryContactName
            secondaryPhone.value = profile.secondaryContactPhone
            doctorName.value = profile.doctorName
            doctorPhone.value = profile.doctorPhone
            conditions.value = profile.conditions.joinToString(", ")
            conditionsDetails.value = profile.conditionsDetails
            devices.value = profile.devices.joinToString(", ")
            devicesNotes.value = profile.devicesNotes
            assistanceInstructions.value = profile.assistanceInstructions

            // The server sends these flags as numbers, and only exactly 1 counts as visible. For
            // example, 1 gives true, while 0 or 2 gives false. On save they are sent back as
            // Booleans.
            showPhoto.value = profile.showPhoto == 1
            showMedical.value = profile.showMedicalData == 1
            showContact.value = profile.showContactData == 1
            // This is set last, after every field is filled, so the save button can never act on a
            // half-copied profile.
            loaded.value = true
        } catch (e: ApiException) {
            // The exception's own message is shown in the banner as it is.
            error.value = e.message
        } catch (e: CancellationException) {
            // Rethrown so the coroutine really ends when uuid changes or the screen leaves.
            // Without this, the general Exception catch below would swallow the cancellation and
            // show a load error.
            throw e
        } catch (e: Exception) {
            // Any other exception gets a fixed message instead of its own text.
            error.value = "No se pudo cargar la ficha."
        } finally {
            // Runs on success and failure alike, so the spinner never stays up after the request
            // ends. A cancelled load leaves loading to the load that replaced it.
            if (isActive) loading.value = false
        }
    }

    // Checks the form synchronously, so input errors appear without a network call, and only then
    // starts the request on scope. It reads the field states when the coroutine builds the
    // request.
    fun save() {
        // Repeated taps return here while a save is running, because the button's enabled checks
        // only loaded.
        if (saving.value) return
        error.value = null

        // isBlank treats a name made only of spaces as empty. The name is trimmed again when it is
        // sent.
        if (fullName.value.isBlank()) {
            error.value = "El nombre completo es obligatorio."
            return
        }
        // Solo cuentan los dígitos del teléfono, sin separadores ni prefijos.
        if (emergencyPhone.value.filter { it.isDigit() }.length !in 7..15) {
            // For example, "+52 (55) 1234-5678" has 12 digits and passes, while "123-45" has 5 and
            // is rejected. The phone is still sent as typed (only trimmed), so the separators
            // reach the server.
            error.value = "El teléfono de emergencia debe tener entre 7 y 15 dígitos."
            return
        }

        // Set synchronously before launch, so a second save() arriving before the coroutine starts
        // is already rejected by the guard.
        saving.value = true
        scope.launch {
            try {
                // Text fields are trimmed, the three list fields go through Format.splitList, and
                // the switches go out as Booleans. Only after this call returns normally does the
                // code below run.
                ServiceLocator.profiles.update(
                    uuid = uuid,
                    request = CreateProfileRequest(
                        braceletCode = qrCode.value,
                        fullName = fullName.value.trim(),
                        birthDate = birthDate.value.trim(),
                        bloodType = bloodType.value.trim(),
                        allergies = Format.splitList(allergies.value),
                        emergencyPhone = emergencyPhone.value.trim(),
                        emergencyContactName = emergencyContactName.value.trim(),
                        emergencyContactRelationship = emergencyContactRelation.value.trim(),
                        secondaryContactName = secondaryName.value.trim(),
                        secondaryContactPhone = secondaryPhone.value.trim(),
                        doctorName = doctorName.value.trim(),
                        doctorPhone = doctorPhone.value.trim(),
                        conditions = Format.splitList(conditions.value),
                        devices = Format.splitList(devices.value),
                        conditionsDetails = conditionsDetails.value.trim(),
                        devicesNotes = devicesNotes.value.trim(),
                        assistanceInstructions = assistanceInstructions.value.trim(),
                        showPhoto = showPhoto.value,
                        showMedicalData = showMedical.value,
                        showContactData = showContact.value
                    )
                )
                // Cleared before onSaved, so the form is editable again if the screen stays shown
                // after the callback.
                saving.value = false
                onSaved()
            } catch (e: ApiException) {
                // Each failure branch clears saving so the inputs unlock and the user can retry.
                // The server's message replaces any earlier error.
                saving.value = false
                error.value = e.message
            } catch (e: Exception) {
                // Any other exception gets a fixed retry message in the banner.
                saving.value = false
                error.value = "No se pudo guardar. Inténtalo de nuevo."
            }
        }
    }

    // The column scrolls, and imePadding keeps the lower fields reachable above the on-screen
    // keyboard.
    GlassBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
        ) {
            // The current code appears as the subtitle. A blank code shows no subtitle.
            ScreenHeader(
                title = "Editar ficha",
                subtitle = qrCode.value.ifBlank { null },
                onBack = onBack
            )

            Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                // While loading, return@Column skips the rest of this column, so no cards, banner
                // or button are drawn. A load error therefore shows only after loading turns
                // false.
                if (loading.value) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = Turquoise, strokeWidth = 2.dp)
                    }
                    return@Column
                }

                // Every input in the cards below uses !saving.value for enabled, so the whole form
                // locks for the length of a save.
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Datos del portador",
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = fullName.value,
                        onValueChange = { fullName.value = it },
                        label = "Nombre completo *",
                        enabled = !saving.value
                    )
                    Spacer(Modifier.height(12.dp))
                    // Both fields use weight(1f), so they split the row width equally with 10dp
                    // between them.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        GlassTextField(
                            value = birthDate.value,
                            onValueChange = { birthDate.value = it },
                            label = "Nacimiento",
                            enabled = !saving.value,
                            modifier = Modifier.weight(1f),
                            placeholder = "AAAA-MM-DD"
                        )
                        GlassTextField(
                            value = bloodType.value,
                            onValueChange = { bloodType.value = it },
                            label = "Sangre",
                            enabled = !saving.value,
                            modifier = Modifier.weight(1f),
                            placeholder = "Ej. O+"
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // Multi-line input. The placeholder asks for commas, the separator the list
                    // fields are joined with on load.
                    GlassTextField(
                        value = allergies.value,
                        onValueChange = { allergies.value = it },
                        label = "Alergias",
                        enabled = !saving.value,
                        singleLine = false,
                        placeholder = "Sepáralas con coma"
                    )
                }

                Spacer(Modifier.height(12.dp))

                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Contactos",
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary
                    )
                    Spacer(Modifier.height(12.dp))
                    // KeyboardType.Phone only changes the keyboard shown. The digit count is
                    // checked in save().
                    GlassTextField(
                        value = emergencyPhone.value,
                        onValueChange = { emergencyPhone.value = it },
                        label = "Teléfono de emergencia *",
                        enabled = !saving.value,
                        keyboardType = KeyboardType.Phone
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = emergencyContactName.value,
                        onValueChange = { emergencyContactName.value = it },
                        label = "Nombre del contacto",
                        enabled = !saving.value
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = emergencyContactRelation.value,
                        onValueChange = { emergencyContactRelation.value = it },
                        label = "Parentesco",
                        enabled = !saving.value
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = secondaryName.value,
                        onValueChange = { secondaryName.value = it },
                        label = "Segundo contacto (opcional)",
                        enabled = !saving.value
                    )
                    Spacer(Modifier.height(12.dp))
                    // This phone, like the doctor's phone below, is only trimmed on save. Only the
                    // emergency phone has its digits counted.
                    GlassTextField(
                        value = secondaryPhone.value,
                        onValueChange = { secondaryPhone.value = it },
                        label = "Teléfono del segundo contacto",
                        enabled = !saving.value,
                        keyboardType = KeyboardType.Phone
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = doctorName.value,
                        onValueChange = { doctorName.value = it },
                        label = "Médico tratante",
                        enabled = !saving.value
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = doctorPhone.value,
                        onValueChange = { doctorPhone.value = it },
                        label = "Teléfono del médico",
                        enabled = !saving.value,
                        keyboardType = KeyboardType.Phone
                    )
                }

                Spacer(Modifier.height(12.dp))

                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Información médica",
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary
                    )
                    Spacer(Modifier.height(12.dp))
                    // Stored as one comma-joined string and turned back into a list by
                    // Format.splitList when saving.
                    GlassTextField(
                        value = conditions.value,
                        onValueChange = { conditions.value = it },
                        label = "Condiciones médicas",
                        enabled = !saving.value,
                        singleLine = false,
                        placeholder = "Sepáralas con coma"
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = conditionsDetails.value,
                        onValueChange = { conditionsDetails.value = it },
                        label = "Descripción adicional",
                        enabled = !saving.value,
                        singleLine = false
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = devices.value,
                        onValueChange = { devices.value = it },
                        label = "Dispositivos médicos",
                        enabled = !saving.value,
                        singleLine = false,
                        placeholder = "Ej. Marcapasos, bomba de insulina"
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = devicesNotes.value,
                        onValueChange = { devicesNotes.value = it },
                        label = "Notas de dispositivos",
                        enabled = !saving.value,
                        singleLine = false
                    )
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = assistanceInstructions.value,
                        onValueChange = { assistanceInstructions.value = it },
                        label = "Indicaciones para una emergencia",
                        enabled = !saving.value,
                        singleLine = false
                    )
                }

                Spacer(Modifier.height(12.dp))

                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Qué se muestra al escanear",
                        style = MaterialTheme.typography.titleMedium,
                        color = TextPrimary
                    )
                    Spacer(Modifier.height(6.dp))
                    // The trailing lambda is ToggleRow's onChange. It writes the new switch value
                    // straight into the matching flag.
                    ToggleRow(
                        label = "Fotografía",
                        checked = showPhoto.value,
                        enabled = !saving.value
                    ) { showPhoto.value = it }
                    ToggleRow(
                        label = "Datos médicos",
                        checked = showMedical.value,
                        enabled = !saving.value
                    ) { showMedical.value = it }
                    ToggleRow(
                        label = "Contactos",
                        checked = showContact.value,
                        enabled = !saving.value
                    ) { showContact.value = it }
                }

                // Placed after every card, so load, validation and save errors all show in the
                // same spot above the button.
                if (error.value != null) {
                    Spacer(Modifier.height(12.dp))
                    ErrorBanner(error.value!!)
                }

                // Gap between the last card (or error banner) and the save button.
                Spacer(Modifier.height(18.dp))

                // Only a loaded profile enables the button. Repeated taps during a save are stopped
                // inside save().
                PrimaryButton(
                    text = if (saving.value) "Guardando…" else "Guardar cambios",
                    onClick = ::save,
                    enabled = loaded.value,
                    loading = saving.value,
                    icon = Icons.Rounded.Save
                )

                // Bottom space so the button is not flush with the end of the scrolled content.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * Stateless switch row: the caller owns the checked value and updates it in onChange, and the row
 * redraws when that value changes. The label sits above a status line that follows checked, with
 * the switch at the end.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch does not use, pushing the
        // switch to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
            // Derived only from checked, so it changes together with the switch without any state
            // of its own.
            Text(
                text = if (checked) "Visible en la ficha pública" else "Oculto en la ficha pública",
                style = MaterialTheme.typography.labelMedium,
                color = TextMuted
            )
        }
        // When enabled is false the switch still shows its current position but ignores taps,
        // which is how saves lock the visibility flags.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = Turquoise,
                uncheckedThumbColor = TextSecondary,
                uncheckedTrackColor = NavyElevated
            )
        )
    }
}
