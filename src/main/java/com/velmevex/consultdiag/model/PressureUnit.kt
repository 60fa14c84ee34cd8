/*
 * Pressure units, each paired with the display label shown for it.
 */
package com.velmevex.consultdiag.model

enum class PressureUnit(val label: String) {
    MPA("МПа"),
    BAR("бар"),
    PSI("psi")
}
