/*
 * Two temperature units, each carrying its degree symbol as the label.
 */
package com.velmevex.consultdiag.model

enum class TempUnit(val label: String) {
    CELSIUS("°C"),
    FAHRENHEIT("°F"),
}
