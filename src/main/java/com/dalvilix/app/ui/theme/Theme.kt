/*
 * Wraps content in MaterialTheme with one fixed dark color scheme and the app typography. Every
 * screen therefore gets the navy and turquoise look whatever the system setting is.
 */
package com.dalvilix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 dark scheme built from the palette. Roles not listed keep the darkColorScheme
 * defaults, and the outlines reuse the translucent glass colors.
 */
private val LiveQrColors = darkColorScheme(
    primary = Turquoise,
    onPrimary = NavyDeep,
    primaryContainer = TurquoiseDark,
    onPrimaryContainer = TextPrimary,
    secondary = BlueLight,
    onSecondary = TextPrimary,
    secondaryContainer = Blue,
    onSecondaryContainer = TextPrimary,
    background = Navy,
    onBackground = TextPrimary,
    surface = NavySurface,
    onSurface = TextPrimary,
    surfaceVariant = NavyElevated,
    onSurfaceVariant = TextSecondary,
    error = Danger,
    onError = NavyDeep,
    outline = GlassStroke,
    outlineVariant = GlassHighlight
)

@Composable
fun LiveQrTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Se usa siempre la paleta oscura navy + turquesa.
    MaterialTheme(
        colorScheme = LiveQrColors,
        typography = LiveQrTypography,
        content = content
    )
}
