/*
 * Three theme choices, each holding a Russian and an English display label.
 */
package com.velmevex.consultdiag.model

enum class ThemeMode(val labelRu: String, val labelEn: String) {
    SYSTEM("Система", "System"),
    LIGHT("Светлая", "Light"),
    DARK("Тёмная", "Dark"),
}
