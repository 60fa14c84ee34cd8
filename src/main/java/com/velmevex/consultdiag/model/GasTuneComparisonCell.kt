package com.velmevex.consultdiag.model

/**
 * Одна ячейка A/B-сравнения: дельта до и после. [improvement] — насколько
 * уменьшился модуль дельты.
 */
data class GasTuneComparisonCell(
    val rpmBand: Int,
    val loadBand: Int,
    val beforeDelta: Double,
    val afterDelta: Double
) {
    /**
     * Positive when the delta shrank, negative when it grew: before -4.0, after 1.0 gives 4.0 -
     * 1.0 = 3.0.
     */
    val improvement: Double get() = kotlin.math.abs(beforeDelta) - kotlin.math.abs(afterDelta)
}
