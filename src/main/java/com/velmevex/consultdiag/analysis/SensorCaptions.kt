/*
 * Supplies display captions for sensor ids and a compact number format, both used to build alert
 * messages. A sensor id that has no entry here shows as its raw id in messages.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale

/**
 * Keys must match AlertRule.sensorId exactly, since the lookup is a plain map get.
 */
internal val SENSOR_CAPTIONS: Map<String, SensorCaption> = mapOf(
    "cvt_temp" to SensorCaption("CVTF", "°C"),
    "ect" to SensorCaption("ОЖ", "°C"),
    "iat" to SensorCaption("Впуск", "°C"),
    "oil_temp" to SensorCaption("Масло", "°C"),
    "ltft_b1" to SensorCaption("LTFT B1", "%"),
    "ltft_b2" to SensorCaption("LTFT B2", "%"),
    "stft_b1" to SensorCaption("STFT B1", "%"),
    "stft_b2" to SensorCaption("STFT B2", "%"),
    "speed" to SensorCaption("Скорость", "км/ч"),
    "rpm" to SensorCaption("Обороты", "об/мин"),
    "misfires" to SensorCaption("Пропуски", "шт"),
    "map_bar" to SensorCaption("MAP", "бар"),
    "maf" to SensorCaption("MAF", "г/с"),
    "load" to SensorCaption("Нагрузка", "%"),
    "tps" to SensorCaption("Дроссель", "%"),
    "lambda_b1s1" to SensorCaption("λ B1S1", ""),
    "lambda_b2s1" to SensorCaption("λ B2S1", ""),
    "o2_b1s2" to SensorCaption("O2 B1S2", "В"),
    "o2_b2s2" to SensorCaption("O2 B2S2", "В"),
    "ecu_voltage" to SensorCaption("Напряжение ЭБУ", "В"),
    "elm_voltage" to SensorCaption("Напряжение ELM", "В"),
    "evap" to SensorCaption("EVAP", "%"),
    "idle_corr" to SensorCaption("Коррекция ХХ", "%"),
    "ign_adv" to SensorCaption("УОЗ", "°"),
    "timing_corr" to SensorCaption("Коррекция УОЗ", "°"),
)

/** One decimal place, with a trailing ".0" dropped. */
internal fun Double.formatCompactNumber(): String {
    // Locale.US guarantees a dot separator, which the ".0" check depends on. For example, 105.0
    // gives "105", 110.5 stays "110.5", and 0.04 rounds to "0.0" and then becomes "0".
    val s = String.format(Locale.US, "%.1f", this)
    return if (s.endsWith(".0")) s.dropLast(2) else s
}
