package com.velmevex.consultdiag.theme

import androidx.compose.runtime.mutableStateOf

/**
 * Call [setDark] from [NissanConsultDiagTheme] before reading color getters.
 */
object AppPalette {
    /**
     * Backed by Compose state so that composables reading the color getters recompose when the
     * theme changes.
     */
    private val darkState = mutableStateOf(true)

    val isDark: Boolean
        get() = darkState.value

    fun setDark(enabled: Boolean) {
        // Writes only on a real change, since the theme calls this on every composition.
        if (darkState.value != enabled) {
            darkState.value = enabled
        }
    }
}
