package com.velmevex.consultdiag.model

/**
 * Грн/км, економія від газу, оцінка запасу ходу.
 */
data class GasBudgetSummary(
    val fills: Int = 0,
    val totalLiters: Double = 0.0,
    val totalCost: Double = 0.0,
    val avgPricePerLiter: Double = 0.0,
    val distanceKm: Double = 0.0,
    val actualLPer100: Double = 0.0,
    val actualCostPerKm: Double = 0.0,
    /** Оцінка бензину при поточній ціні — для порівняння */
    val estimatedCostPerKm: Double = 0.0,
    val savingsPer100Km: Double = 0.0,
    /** Приблизно залишилось км на балоні до заправки */
    val remainingRangeKm: Double = 0.0,
    val balloonLiters: Double = 60.0
)
