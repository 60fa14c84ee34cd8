/*
 * Converts readings held in metric base units (km/h, °C, MPa) into the units in UnitPreferences,
 * either as text with the unit label or as a bare Double. Every converter treats null and NaN as
 * no reading and returns NO_VALUE or null. formatSensor routes a sensor by its unit string to
 * these converters.
 */
package com.velmevex.consultdiag.model

import java.util.Locale

object UnitFormatter {

    const val NO_VALUE = "—"

    fun speedLabel(units: UnitPreferences): String = units.speedUnit.label
    fun tempLabel(units: UnitPreferences): String = units.tempUnit.label
    fun pressureLabel(units: UnitPreferences): String = units.pressureUnit.label

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale. decimals sets the
     * digits shown: 100 km/h in MPH is 62.137…, shown as 62 with the default 0.
     */
    fun speed(units: UnitPreferences, kmh: Double?, decimals: Int = 0): String {
        if (kmh == null || kmh.isNaN()) return NO_VALUE
        val v = if (units.speedUnit == SpeedUnit.MPH) kmh / 1.609344 else kmh
        return String.format(Locale.US, "%.${decimals}f %s", v, units.speedUnit.label)
    }

    fun temp(units: UnitPreferences, celsius: Double?, decimals: Int = 0): String {
        if (celsius == null || celsius.isNaN()) return NO_VALUE
        val v = if (units.tempUnit == TempUnit.FAHRENHEIT) celsius * 9.0 / 5.0 + 32.0 else celsius
        return String.format(Locale.US, "%.${decimals}f %s", v, units.tempUnit.label)
    }

    fun tempValue(units: UnitPreferences, celsius: Double?): Double? {
        if (celsius == null || celsius.isNaN()) return null
        return if (units.tempUnit == TempUnit.FAHRENHEIT) celsius * 9.0 / 5.0 + 32.0 else celsius
    }

    fun speedValue(units: UnitPreferences, kmh: Double?): Double? {
        if (kmh == null || kmh.isNaN()) return null
        return if (units.speedUnit == SpeedUnit.MPH) kmh / 1.609344 else kmh
    }

    fun pressure(units: UnitPreferences, mpa: Double?, decimals: Int = 2): String {
        if (mpa == null || mpa.isNaN()) return NO_VALUE
        // Only MPA uses the decimals argument. BAR and PSI have fixed 1 and 0 digits, so 0.25 MPa
        // shows as 2.5 bar or as 36 psi (36.26 rounded).
        val (v, d) = when (units.pressureUnit) {
            PressureUnit.MPA -> mpa to decimals
            PressureUnit.BAR -> (mpa * 10.0) to 1
            PressureUnit.PSI -> (mpa * 145.0377) to 0
        }
        return String.format(Locale.US, "%.${d}f %s", v, units.pressureUnit.label)
    }

    fun pressureValue(units: UnitPreferences, mpa: Double?): Double? {
        if (mpa == null || mpa.isNaN()) return null
        return when (units.pressureUnit) {
            PressureUnit.MPA -> mpa
            PressureUnit.BAR -> mpa * 10.0
            PressureUnit.PSI -> mpa * 145.0377
        }
    }

    /** Значение датчика в выбранных пользователем единицах */
    fun formatSensor(units: UnitPreferences, sensor: SensorItem): String {
        // With no numeric value, or a unit not matched below, the sensor's own formatted text is
        // returned unchanged. Bar readings are divided by 10 to get MPa before they are converted.
        val v = sensor.value ?: return sensor.formattedValue
        return when (sensor.unit) {
            "°C" -> temp(units, v)
            "км/ч" -> speed(units, v)
            "МПа" -> pressure(units, v)
            "бар" -> pressure(units, v / 10.0)
            else -> sensor.formattedValue
        }
    }
}
