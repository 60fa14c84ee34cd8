/*
 * Immutable trip computer readings; defaults begin with 45 L remaining and 450 km range, and every
 * other value at zero.
 */
package com.velmevex.consultdiag.model

data class TripComputerState(
    val instantLPer100: Double = 0.0,
    val fuelRateLPerH: Double = 0.0,
    val remainingFuelL: Double = 45.0,
    val rangeKm: Double = 450.0,
    val avgLPer100: Double = 0.0,
    val usedFuelL: Double = 0.0,
    val distanceKm: Double = 0.0,
    val elapsedSec: Long = 0L,
)
