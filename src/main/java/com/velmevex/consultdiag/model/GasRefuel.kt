package com.velmevex.consultdiag.model

/** Заправка газом (балон). */
data class GasRefuel(
    val timestamp: Long = 0,
    val liters: Double = 0.0,
    val pricePerLiter: Double = 0.0,
    /** Показник одометра при заправці (для розрахунку км). */
    val odometerKm: Double = 0.0
)
