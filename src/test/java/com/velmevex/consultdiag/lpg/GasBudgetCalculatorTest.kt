/*
 * Checks GasBudgetCalculator.compute, tracing each summary field from the refuel litres, prices
 * and odometer readings.
 */
package com.velmevex.consultdiag.lpg

import com.velmevex.consultdiag.analysis.GasBudgetCalculator
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRefuel
import org.junit.Assert.assertEquals
import org.junit.Test

class GasBudgetCalculatorTest {
    @Test
    fun noRefuelsGiveOnlyTheBalloon() {
        // A negative first argument gives balloonLiters 0.0, and every other field stays at its
        // default.
        assertEquals(GasBudgetSummary(balloonLiters = 0.0), GasBudgetCalculator.compute(emptyList(), -5.0, 9.0, 56.0))
    }

    @Test
    fun refuelsSpanGiveActualConsumptionCostSavingsAndRange() {
        val refuels = listOf(GasRefuel(3, 37.0, 25.0, 10_800.0), GasRefuel(1, 40.0, 25.0, 10_000.0), GasRefuel(2, 35.0, 25.0, 10_400.0))
        // The span from 10 000 to 10 800 km is 800 km. The first fill's 40 L is left out, so (35 +
        // 37) / 800 × 100 = 9.0 L per 100 km, or 2.25 a km at 25. The estimate of 3.0 gives 0.75 a
        // km, and 45 L at 9.0 per 100 km runs 500 km.
        val b = GasBudgetCalculator.compute(refuels, 45.0, 3.0, 60.0)
        assertEquals(3, b.fills)
        assertEquals(800.0, b.distanceKm, 1e-9)
        assertEquals(9.0, b.actualLPer100, 1e-9)
        assertEquals(2.25, b.actualCostPerKm, 1e-9)
        assertEquals(0.75, b.estimatedCostPerKm, 1e-9)
        assertEquals(9.0 / 1.2 * 60.0 - 9.0 * 25.0, b.savingsPer100Km, 1e-9)
        assertEquals(500.0, b.remainingRangeKm, 1e-9)
    }

    @Test
    fun shortSpanFallsBackToTheEstimateAndEmptyFillsStayOutOfTotals() {
        // A 0.5 km span falls back to MAX_L_PER_100. The 0 L fill counts only in fills, so the
        // average price is (40×25 + 20×28) / 60 = 26.
        val b = GasBudgetCalculator.compute(listOf(GasRefuel(1, 40.0, 25.0, 0.0), GasRefuel(2, 20.0, 28.0, 0.5), GasRefuel(3, 0.0, 99.0, 0.5)), 60.0, 80.0, 56.0)
        assertEquals(3, b.fills)
        assertEquals(60.0, b.totalLiters, 1e-9)
        assertEquals(26.0, b.avgPricePerLiter, 1e-9)
        assertEquals(GasBudgetCalculator.MAX_L_PER_100, b.actualLPer100, 1e-9)
        assertEquals(100.0, b.remainingRangeKm, 1e-9)
        assertEquals(0.0, GasBudgetCalculator.compute(listOf(GasRefuel(1, 40.0, 25.0, 0.0)), 60.0, 0.05, 56.0).remainingRangeKm, 1e-9)
    }
}
