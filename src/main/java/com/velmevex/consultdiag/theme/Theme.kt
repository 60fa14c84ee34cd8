/*
 * Defines paired dark and light colours, getters that pick between each pair by reading
 * AppPalette's dark flag, Material 3 colour schemes and typography, and the composable theme
 * wrapper. The wrapper stores its dark choice in AppPalette before it provides the matching
 * scheme, so the getters and the scheme agree. It also replaces LocalDensity with a copy whose
 * font scale is multiplied by a clamped factor. The flag is Compose state, so composables that
 * read the getters recompose when the theme flips.
 */
package com.velmevex.consultdiag.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

// ── Cyan identity ────────────────────────────────────────────────────────
val CyanHeader = Color(0xFF0077B6)
val CyanHeaderDark = Color(0xFF005F92)

// ── Dark palette ─────────────────────────────────────────────────────────
private val DarkBg = Color(0xFF0C1117)
/**
 * Each Dark entry has a same-named Light counterpart below, and one getter per pair chooses
 * between them; a new colour needs both entries and a getter.
 */
private val DarkSurface = Color(0xFF141E28)
private val DarkSurfaceElevated = Color(0xFF1D2B3A)
private val DarkDivider = Color(0xFF233244)
private val DarkIconCyan = Color(0xFF1CB5FF)
private val DarkTextPrimary = Color(0xFFF2F6FA)
private val DarkTextSecondary = Color(0xFF9CB0C4)
/**
 * Green, coral and amber have no slot in either scheme, so UI code reaches them only through their
 * getters; red also serves as the scheme's error colour.
 */
private val DarkStatusGreen = Color(0xFF4CD964)
private val DarkDisconnectCoral = Color(0xFFEF7A6E)
private val DarkWarningAmber = Color(0xFFFFB300)
private val DarkDangerRed = Color(0xFFEF5350)

// ── Light palette ────────────────────────────────────────────────────────
private val LightBg = Color(0xFFF2F6FA)
private val LightSurface = Color(0xFFFFFFFF)
private val LightSurfaceElevated = Color(0xFFE7EFF7)
private val LightDivider = Color(0xFFD0DDE8)
private val LightIconCyan = Color(0xFF0086C4)
private val LightTextPrimary = Color(0xFF0E1F2A)
private val LightTextSecondary = Color(0xFF546E7F)
private val LightStatusGreen = Color(0xFF1F9A3C)
private val LightDisconnectCoral = Color(0xFFC94F45)
private val LightWarningAmber = Color(0xFF8A5A00)
private val LightDangerRed = Color(0xFFD3382F)

// Theme-aware accessors (follow AppPalette.isDark)
val bgDark: Color get() = if (AppPalette.isDark) DarkBg else LightBg
/**
 * The getters re-read AppPalette.isDark on every access. A read made before the theme wrapper runs
 * follows AppPalette's initial dark value, and a colour stored in a variable will not follow later
 * switches.
 */
val surfaceDark: Color get() = if (AppPalette.isDark) DarkSurface else LightSurface
val surfaceElevated: Color get() = if (AppPalette.isDark) DarkSurfaceElevated else LightSurfaceElevated
val dividerColor: Color get() = if (AppPalette.isDark) DarkDivider else LightDivider
val iconCyan: Color get() = if (AppPalette.isDark) DarkIconCyan else LightIconCyan
val statusGreen: Color get() = if (AppPalette.isDark) DarkStatusGreen else LightStatusGreen
val disconnectCoral: Color get() = if (AppPalette.isDark) DarkDisconnectCoral else LightDisconnectCoral
val warningAmber: Color get() = if (AppPalette.isDark) DarkWarningAmber else LightWarningAmber
val dangerRed: Color get() = if (AppPalette.isDark) DarkDangerRed else LightDangerRed
val textPrimary: Color get() = if (AppPalette.isDark) DarkTextPrimary else LightTextPrimary
val textSecondary: Color get() = if (AppPalette.isDark) DarkTextSecondary else LightTextSecondary

/**
 * Primary stays CyanHeader with white on it in both schemes; Material slots not named here keep
 * the library's dark defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyanHeader,
    onPrimary = Color.White,
    primaryContainer = DarkSurfaceElevated,
    onPrimaryContainer = DarkTextPrimary,
    secondary = DarkIconCyan,
    onSecondary = DarkBg,
    background = DarkBg,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceElevated,
    onSurfaceVariant = DarkTextSecondary,
    error = DarkDangerRed,
    onError = Color.White,
    outline = DarkDivider
)

/**
 * This mirrors the dark mapping slot for slot, except that onSecondary uses the surface colour
 * where the dark scheme uses its background.
 */
private val LightColorScheme = lightColorScheme(
    primary = CyanHeader,
    onPrimary = Color.White,
    primaryContainer = LightSurfaceElevated,
    onPrimaryContainer = LightTextPrimary,
    secondary = LightIconCyan,
    onSecondary = LightSurface,
    background = LightBg,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceElevated,
    onSurfaceVariant = LightTextSecondary,
    error = LightDangerRed,
    onError = Color.White,
    outline = LightDivider
)

/**
 * Only five styles are set, and the other Typography slots keep Material 3 defaults; all sizes are
 * in sp, so they follow the wrapper's font scale.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 21.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
)

/**
 * darkTheme defaults to the system setting, and fontScaleMultiplier is clamped to 0.85–1.35, so a
 * value of 2.0 acts as 1.35.
 */
@Composable
fun NissanConsultDiagTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    fontScaleMultiplier: Float = 1f,
    content: @Composable () -> Unit
) {
    // Pixel density is kept and only the user's font scale is multiplied; for example, a system
    // scale of 1.15 with a multiplier of 1.2 gives 1.38. Text in sp grows, while dp sizes stay the
    // same.
    val scaledDensity = Density(
        density = LocalDensity.current.density,
        fontScale = LocalDensity.current.fontScale * fontScaleMultiplier.coerceIn(0.85f, 1.35f)
    )
    // This runs during composition, before content is composed, so the getters read inside content
    // see this flag; setDark writes only when the value changes.
    AppPalette.setDark(darkTheme)
    val scheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // The density is provided outside MaterialTheme, so both the typography and all content
    // resolve sp with the scaled font scale.
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        MaterialTheme(
            colorScheme = scheme,
            typography = AppTypography,
            content = content
        )
    }
}
