/*
 * Shows the user's medical wristband profiles with a summary row, and offers entry points to
 * activate a wristband, open a profile, the notifications and the account. HomeScreen keeps the
 * loaded data in remembered state and fills it from ServiceLocator inside a LaunchedEffect keyed
 * on a refresh counter, so each tap on the refresh icon cancels any running load and starts a new
 * one. The loaded list and counters then pass down to StatsCard, which builds three StatItem
 * columns split by Divider, and to one ProfileCard per profile. isToday turns raw notification
 * timestamps into the "scans today" count.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.ProfileDto
import com.dalvilix.app.ui.components.EmptyState
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.PrimaryButton
import com.dalvilix.app.ui.components.Tag
import com.dalvilix.app.ui.theme.GlassStroke
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import com.dalvilix.app.ui.util.Format
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * "Mis pulseras": dashboard de los perfiles médicos del usuario.
 *
 * Un resumen ("N pulseras · M escaneos hoy · último aviso") y la lista de cada perfil con sus
 * contadores. Incluye accesos para actualizar, a los avisos y a la cuenta.
 */
@Composable
fun HomeScreen(
    onOpenProfile: (String) -> Unit,
    onActivate: () -> Unit,
    onNotifications: () -> Unit,
    onAccount: () -> Unit
) {
    // Only a successful load replaces this list, so after a failed refresh the previous profiles
    // stay on screen under the error banner.
    var profiles by remember { mutableStateOf<List<ProfileDto>>(emptyList()) }
    var todayScans by remember { mutableStateOf(0) }
    var lastScanAt by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter whose only job is to be the effect key; its value is never read anywhere else.
    var refresh by remember { mutableIntStateOf(0) }

    // Runs on first composition and again each time refresh changes; a newer run cancels the one
    // still in progress.
    LaunchedEffect(refresh) {
        loading = true
        error = null
        try {
            // If this call throws, none of the assignments below run and the previous counters are
            // kept.
            profiles = ServiceLocator.profiles.list()
            // Métricas globales a partir de los últimos 50 avisos. Si esto falla, las
            // pulseras igual se muestran.
            todayScans = 0
            // Profile-derived fallback, taken as the string maximum, so it picks the latest scan
            // only when the timestamps sort chronologically as text.
            lastScanAt = profiles.mapNotNull { it.lastScanAt }.maxOrNull()
            try {
                val all = ServiceLocator.notifications.list(50)
                // Counted over at most 50 notifications, so a day with 60 scans still shows 50.
                todayScans = all.count { isToday(it.scannedAt) }
                // The notification with the highest id counts as the newest; if the list is empty
                // or its scannedAt is null, the profile-derived value from above is kept.
                lastScanAt = all.maxByOrNull { it.id }?.scannedAt ?: lastScanAt
            } catch (e: Exception) {
            }
        } catch (e: ApiException) {
            error = e.message
            // Authentication failures also clear the stored session, on top of showing the
            // message.
            if (e.isAuthError) ServiceLocator.session.clear()
        } catch (e: CancellationException) {
            // Must come before the generic Exception catch, or cancellation by a newer refresh
            // would be swallowed and shown as a load error.
            throw e
        } catch (e: Exception) {
            error = "No se pudieron cargar tus pulseras."
        } finally {
            // A load cancelled by a newer tap leaves loading to that newer load.
            if (isActive) loading = false
        }
    }

    // Registra el dispositivo para recibir notificaciones push.
    LaunchedEffect(Unit) { ServiceLocator.push.sync() }

    GlassBackground {
        Column(Modifier.fillMaxSize()) {
            // Cabecera ------------------------------------------------------------
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 16.dp, end = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Hola",
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Falls back to the app name when no email is stored in the session.
                    Text(
                        ServiceLocator.session.email ?: "LiveQR Medical",
                        color = TextPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Changing the key restarts the LaunchedEffect above.
                IconButton(onClick = { refresh++ }) {
                    Icon(Icons.Rounded.Refresh, "Actualizar", tint = TextSecondary)
                }
                IconButton(onClick = onNotifications) {
                    Icon(Icons.Rounded.Notifications, "Avisos", tint = TextSecondary)
                }
                IconButton(onClick = onAccount) {
                    Icon(Icons.Rounded.AccountCircle, "Cuenta", tint = TextSecondary)
                }
            }

            // Rendered above every branch of the when, so an error can appear together with the
            // spinner, the empty state or the list.
            error?.let {
                Box(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
                    ErrorBanner(it)
                }
            }

            when {
                // Loading is tested first, so a refresh hides the current list behind the spinner
                // until the new load ends.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Turquoise, strokeWidth = 2.dp)
                }

                // With no profiles the summary still shows, fixed at "0 pulseras", "0 escaneos
                // hoy" and "—".
                profiles.isEmpty() -> Column(Modifier.fillMaxSize()) {
                    StatsCard(0, 0, null)
                    EmptyState(
                        icon = Icons.Rounded.QrCode2,
                        title = "Aún no tienes pulseras activas",
                        message = "Escanea el QR de tu pulsera para crear el perfil médico de quien la usará.",
                        actionLabel = "Activar pulsera",
                        onAction = onActivate
                    )
                }

                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        // The summary and the activate button share one lazy item, so they scroll
                        // as a single block.
                        StatsCard(profiles.size, todayScans, lastScanAt)
                        Spacer(Modifier.height(12.dp))
                        PrimaryButton(
                            "Activar otra pulsera",
                            onClick = onActivate,
                            icon = Icons.Rounded.Add
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    item {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp, bottom = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "Mis pulseras",
                                color = TextPrimary,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.width(8.dp))
                            Tag(profiles.size.toString())
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    // Profile uuids serve as item keys, so they must be unique within the list,
                    // since LazyColumn rejects duplicate keys.
                    items(profiles, key = { it.uuid }) { profile ->
                        ProfileCard(profile) { onOpenProfile(profile.uuid) }
                    }
                }
            }
        }
    }
}

/**
 * Summary card with three equal-weight columns (profile count, today's scans, latest alert) split
 * by thin vertical lines.
 */
@Composable
private fun StatsCard(profileCount: Int, todayScans: Int, lastScanAt: String?) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatItem(
                value = profileCount.toString(),
                label = if (profileCount == 1) "pulsera" else "pulseras",
                modifier = Modifier.weight(1f)
            )
            Divider()
            StatItem(
                value = todayScans.toString(),
                label = "escaneos hoy",
                modifier = Modifier.weight(1f),
                highlight = todayScans > 0
            )
            Divider()
            StatItem(
                value = lastScanAt?.let { Format.relativeDate(it) } ?: "—",
                label = "último aviso",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * One stat column: the value in a large style above a muted label, each limited to a single line.
 */
@Composable
private fun StatItem(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = if (highlight) Turquoise else TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            label,
            color = TextMuted,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1
        )
    }
}

/**
 * Local 1×36 dp vertical separator in the glass stroke colour, sized to sit between two StatItems
 * in a Row.
 */
@Composable
private fun Divider() {
    Box(
        Modifier
            .width(1.dp)
            .height(36.dp)
            .background(GlassStroke)
    )
}

/**
 * Clickable card for one profile: an initials badge, name and QR code, a blood type chip and an
 * arrow, with a second row of scan count, active status and last scan time.
 */
@Composable
fun ProfileCard(profile: ProfileDto, onClick: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Iniciales dentro de un anillo turquesa: una "foto" con el nombre del titular.
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Turquoise.copy(alpha = 0.14f))
                    .border(1.dp, Turquoise.copy(alpha = 0.35f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    Format.initials(profile.fullName.ifBlank { "LQ" }),
                    color = Turquoise,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    profile.fullName.ifBlank { "Sin nombre" },
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    profile.qrCode ?: "Sin código",
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1
                )
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(NavyElevated)
                    .border(1.dp, GlassStroke, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // The raw blood type is shown only through Format.bloodTypeLabel.
                Text(
                    Format.bloodTypeLabel(profile.bloodType),
                    color = TextPrimary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Icon(
                Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                null,
                tint = TextMuted,
                modifier = Modifier.size(20.dp)
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(
                "${profile.scanCount} ${if (profile.scanCount == 1) "escaneo" else "escaneos"}",
                profile.scanCount > 0
            )
            Spacer(Modifier.width(8.dp))
            // isActive is an integer flag; only 1 reads as "Activa", and every other value reads
            // as "Inactiva".
            Tag(if (profile.isActive == 1) "Activa" else "Inactiva")
            Spacer(Modifier.weight(1f))
            // Profiles never scanned show "Sin escaneos" rather than a date.
            Text(
                profile.lastScanAt?.let { Format.relativeDate(it) } ?: "Sin escaneos",
                color = TextMuted,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/** True si el timestamp cae en el día de hoy (comparación por día local). */
private fun isToday(raw: String?): Boolean {
    // Null, empty or whitespace-only timestamps never count as today.
    if (raw.isNullOrBlank()) return false
    // The text is read as "yyyy-MM-dd HH:mm:ss" in the device's default time zone; Locale.US keeps
    // the parsing of digits fixed whatever the device language.
    val parsed = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw)
    } catch (e: Exception) {
        // Any parse failure makes the timestamp count as not today instead of breaking the whole
        // count.
        return false
    } ?: return false
    val then = Calendar.getInstance().apply { time = parsed }
    val now = Calendar.getInstance()
    // Both year and day of year must match, so the same calendar day in an earlier year is not
    // counted.
    return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}
