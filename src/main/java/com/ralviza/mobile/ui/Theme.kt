/*
 * Defines a fixed color palette, maps it onto a Material 3 dark color scheme, sets a few custom
 * text styles, and supplies both to MaterialTheme. Screens placed inside RalviZaTheme read these
 * values through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.ralviza.mobile.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each value is packed ARGB with an opaque alpha byte, so these colors never blend with what lies
 * beneath them.
 */
val Ink = Color(0xFF0B1220)
val Surface1 = Color(0xFF111F35)
val Surface2 = Color(0xFF17253D)
val Line = Color(0xFF22314E)
val TextPrimary = Color(0xFFE8F1FF)
val TextMuted = Color(0xFF8EA0C4)
val Brand = Color(0xFF4F8CFF)
val Accent = Color(0xFF75ACFF)
val Good = Color(0xFF34D399)
val Bad = Color(0xFFF87171)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Brand,
    onSecondary = Color.White,
    background = Ink,
    onBackground = TextPrimary,
    surface = Surface1,
    onSurface = TextPrimary,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextMuted,
    error = Bad,
    outline = Line,
)

private val LightScheme = lightColorScheme(
    primary = Accent,
    secondary = Brand,
)

/**
 * Any text style not listed falls back to the Material 3 default, so only these five differ.
 */
private val AppTypography = Typography(
    headlineMedium = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.4).sp,
    ),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyMedium = TextStyle(fontSize = 14.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp),
)

@Composable
fun RalviZaTheme(content: @Composable () -> Unit) {
    // The system setting is read but the app always uses the dark scheme.
    isSystemInDarkTheme()
    // Nested composables that read MaterialTheme get DarkScheme and AppTypography.
    MaterialTheme(
        colorScheme = DarkScheme,
        typography = AppTypography,
        content = content,
    )
}
