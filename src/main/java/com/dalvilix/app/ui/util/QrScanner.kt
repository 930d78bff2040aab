package com.dalvilix.app.ui.util

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Abre el lector de QR para el código de la pulsera. Devuelve la acción que lo lanza; el texto
 * leído llega a [onScanned] y un escaneo cancelado a [onError].
 */
@Composable
fun rememberQrScanner(onScanned: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        if (text.isNullOrBlank()) onError("Escaneo cancelado. Vuelve a intentarlo o escribe el código.")
        else onScanned(text)
    }
    return remember(launcher) {
        {
            launcher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Apunta la cámara al QR de tu pulsera")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }
    }
}
