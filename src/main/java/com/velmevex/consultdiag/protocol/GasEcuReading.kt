package com.velmevex.consultdiag.protocol

/**
 * Живые данные с газового ЭБУ.
 */
data class GasEcuReading(
    val pressureBar: Double? = null,     // давление газа в баллоне
    val mapBar: Double? = null,          // давление/вакуум во впускном
    val reducerTempC: Double? = null,    // температура редуктора
    val gasTempC: Double? = null,        // температура газа
    val injectorMs: Double? = null,      // время открытия форсунки газа (мс)
    val petrolInjectorMs: Double? = null, // время бензиновой форсунки (мс)
    val petrolInjectorsMs: List<Double> = emptyList(), // время бензиновой форсунки отдельно для каждого цилиндра
    /** Время открытия газовых форсунок по цилиндрам (мс). */
    val gasInjectorsMs: List<Double> = emptyList(),
    val levelPercent: Double? = null,    // уровень газа
    val batteryV: Double? = null,        // напряжение бортовой сети по газовому ЭБУ
    val rpm: Int? = null,                // обороты двигателя
    val rawHex: String = "",
    val updatedAt: Long = 0L,
)
