/*
 * Holds the user's chosen display units; the defaults are Celsius, km/h and MPa.
 */
package com.velmevex.consultdiag.model

data class UnitPreferences(
    val tempUnit: TempUnit = TempUnit.CELSIUS,
    val speedUnit: SpeedUnit = SpeedUnit.KMH,
    val pressureUnit: PressureUnit = PressureUnit.MPA
)
