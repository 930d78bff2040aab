/*
 * Loads the user's scan list once and shows it as cards, with the map dialog over them. Loading,
 * error, scans and the selected scan are remembered state inside NotificationsScreen. The list and
 * mapScan are passed to NotificationsItemContent for each row, and while mapScan holds a scan,
 * ScanMapDialog is drawn for it until dismissed. scanPlace builds the place line for both the
 * cards and the dialog.
 */
package com.dalvilix.app.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvilix.app.core.ServiceLocator
import com.dalvilix.app.data.ApiException
import com.dalvilix.app.data.ScanItem
import com.dalvilix.app.ui.components.EmptyState
import com.dalvilix.app.ui.components.ErrorBanner
import com.dalvilix.app.ui.components.GlassBackground
import com.dalvilix.app.ui.components.GlassCard
import com.dalvilix.app.ui.components.ScanMapDialog
import com.dalvilix.app.ui.components.ScreenHeader
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.theme.Turquoise
import com.dalvilix.app.ui.util.Format

/** Avisos de escaneo: cada vez que alguien abrió la ficha pública de una pulsera. */
@Suppress("UNCHECKED_CAST")
@Composable
fun NotificationsScreen(onBack: () -> Unit) {
    var scans by remember { mutableStateOf<List<ScanItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is kept as a MutableState object, not a delegated var, so the same holder can be passed
    // into each row's content.
    val mapScan = remember { mutableStateOf<ScanItem?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition and again only if
    // the screen leaves and comes back; nothing here retries it.
    LaunchedEffect(Unit) {
        try {
            scans = ServiceLocator.notifications.list()
        } catch (e: ApiException) {
            // An ApiException shows its own message, and an auth error also clears the stored
            // session.
            error = e.message
            if (e.isAuthError) ServiceLocator.session.clear()
        } catch (e: Exception) {
            // Any other failure gets a fixed message.
            error = "No se pudieron cargar los avisos."
        } finally {
            // finally clears loading on success and on failure alike, so the spinner does not stay
            // after an error.
            loading = false
        }
    }

    GlassBackground {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(title = "Avisos de escaneo", subtitle = "Quién y dónde escanearon tus pulseras", onBack = onBack)
            // The banner is drawn above the content. After a failure scans stays empty, so the
            // banner appears together with the empty state.
            error?.let {
                Box(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) { ErrorBanner(it) }
            }
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Turquoise, strokeWidth = 2.dp)
                }
                scans.isEmpty() -> EmptyState(
                    icon = Icons.Rounded.NotificationsNone,
                    title = "Sin avisos todavía",
                    message = "Cuando alguien escanee una de tus pulseras, lo verás aquí.",
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp),
                ) {
                    // The list is copied to a local val, so the key, content type and row lambdas
                    // all read the list this block saw.
                    val list = scans
                    // Las claves nulas de NotificationsItemKey dejan cada fila identificada por su posición.
                    items(
                        count = list.size,
                        key = NotificationsItemKeyFunction(NotificationsItemKey, list) as (Int) -> Any,
                        contentType = NotificationsItemContentTypeFunction(NotificationsItemKey, list),
                    ) { index -> NotificationsItemContent(list, mapScan, index) }
                }
            }
        }
    }

    // This is drawn after GlassBackground so the dialog sits over the screen; dismissing it sets
    // mapScan back to null.
    mapScan.value?.let { ScanMapDialog(scan = it, onDismiss = { mapScan.value = null }) }
}

/** Un aviso: a quién escanearon, cuándo, dónde y desde qué dispositivo. */
@Composable
fun ScanCard(scan: ScanItem, onClick: () -> Unit) {
    // The whole card takes the tap, and the caller decides what onClick does.
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Place, contentDescription = null, tint = Turquoise, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank profile name falls back to the bracelet code, for example "Pulsera
                // ABC123".
                Text(scan.profileName.ifBlank { "Pulsera ${scan.qrCode}" }, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                // The same timestamp is shown twice: once relative and once as a full date and
                // time.
                Text(
                    "${Format.relativeDate(scan.scannedAt)} · ${Format.dateTime(scan.scannedAt)}",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(scanPlace(scan), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
        // The device line is shown only when it is not blank, cut to one line.
        if (scan.device.isNotBlank()) {
            Text(scan.device, color = TextMuted, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
    }
}

/** La etiqueta de lugar del servidor, si no ciudad/región/país, si no "Sin ubicación". */
internal fun scanPlace(scan: ScanItem): String =
    scan.locationLabel?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(scan.locationCity, scan.locationRegion, scan.locationCountry)
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifBlank { "Sin ubicación" }
