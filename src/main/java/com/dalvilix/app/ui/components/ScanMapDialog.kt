/*
 * Shows where a scan happened in an AlertDialog and can open it in Google Maps. The link is the
 * scan's own mapsUrl or, failing that, one built from its coordinates; with neither, there is no
 * confirm button. The text reuses scanPlace and Format from the notifications screen, and the
 * fixed slot contents come from ScanMapDialogSingletons.
 */
package com.dalvilix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.dalvilix.app.data.ScanItem
import com.dalvilix.app.ui.screens.scanPlace
import com.dalvilix.app.ui.theme.NavyElevated
import com.dalvilix.app.ui.theme.TextMuted
import com.dalvilix.app.ui.theme.TextPrimary
import com.dalvilix.app.ui.theme.TextSecondary
import com.dalvilix.app.ui.util.Format
import java.util.Locale

/** Dónde ocurrió un escaneo, con enlace a Google Maps. No dibuja un mapa. */
@Composable
fun ScanMapDialog(scan: ScanItem, onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val lat = scan.latitude
    val lng = scan.longitude
    val mapsUrl = scan.mapsUrl?.takeIf { it.isNotBlank() }
        ?: if (lat != null && lng != null) "https://www.google.com/maps?q=$lat,$lng" else null

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ubicación del escaneo", color = TextPrimary, modifier = Modifier.weight(1f))
                // The close icon, the dismiss button and a tap outside all call onDismiss.
                IconButton(onClick = onDismiss, content = ScanMapDialogSingletons.closeIcon)
            }
        },
        text = {
            Column {
                Text(scan.profileName, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                Text(Format.dateTime(scan.scannedAt), color = TextSecondary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(10.dp))
                Text(scanPlace(scan), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                // The coordinates are shown only when both are present.
                if (lat != null && lng != null) {
                    Text(
                        String.format(Locale.US, "%.5f, %.5f", lat, lng),
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A null accuracy draws no line.
                scan.accuracyM?.let {
                    Text("Precisión aproximada: $it m", color = TextMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
        confirmButton = {
            if (mapsUrl != null) {
                // mapsUrl is non-null inside this branch, so the click handler can pass it to the
                // platform URI handler without a check.
                TextButton(onClick = { uriHandler.openUri(mapsUrl) }, content = ScanMapDialogSingletons.mapsButtonContent)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ScanMapDialogSingletons.closeButtonLabel) },
        containerColor = NavyElevated,
    )
}
