package com.velmevex.consultdiag.model

/**
 * Ручні показання ГБО.
 */
data class GasManualReadings(
    /** Тиск газу на рампі, бар */
    val pressureBar: Double = 0.0,
    /** Температура редуктора, °C */
    val reducerTempC: Double = 0.0,
    val savedAt: Long = 0L
) {
    val hasPressure: Boolean get() = pressureBar > 0.0
    /**
     * A reading of exactly 0 °C is treated as not entered.
     */
    val hasTemp: Boolean get() = reducerTempC != 0.0
}
