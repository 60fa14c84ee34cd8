/*
 * Speed units, km/h or mph, each with its display label.
 */
package com.velmevex.consultdiag.model

enum class SpeedUnit(val label: String) {
    KMH("км/ч"),
    MPH("mph")
}
