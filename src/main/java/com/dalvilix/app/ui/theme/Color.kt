/*
 * Defines the app's fixed colors: navy surfaces, turquoise and blue accents, text shades, status
 * colors and translucent white overlays.
 */
package com.dalvilix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta principal (navy + turquesa)
val Navy = Color(0xFF0B1018)
val NavySurface = Color(0xFF151B26)
val NavyElevated = Color(0xFF1F2836)
val NavyDeep = Color(0xFF080C13)

val Turquoise = Color(0xFF00C2C7)
val TurquoiseDark = Color(0xFF009A9E)
val TurquoiseLight = Color(0xFF5CE1E4)

// Acentos azules
val Blue = Color(0xFF0D47A1)
val BlueLight = Color(0xFF1B6FD6)

// Texto
val TextPrimary = Color(0xFFF4F7FB)
val TextSecondary = Color(0xFF9BA8BE)
val TextMuted = Color(0xFF6B7A93)

// Semánticos
val Danger = Color(0xFFFF6B6B)
val Success = Color(0xFF3DDC97)

// Efecto vidrio
val GlassStroke = Color(0x26FFFFFF)
/**
 * ARGB literal whose alpha byte 0x1A makes this a fainter white overlay than GlassStroke at 0x26.
 */
val GlassHighlight = Color(0x1AFFFFFF)
