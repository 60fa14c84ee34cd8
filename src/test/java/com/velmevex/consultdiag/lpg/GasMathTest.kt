/*
 * Checks GasMath's fuel-mode switching, lean check, banding, tune-cell merging and tune verdict.
 */
package com.velmevex.consultdiag.lpg

import com.velmevex.consultdiag.analysis.GasMath
import com.velmevex.consultdiag.model.FuelMode.GAS
import com.velmevex.consultdiag.model.FuelMode.PETROL
import com.velmevex.consultdiag.model.FuelMode.UNKNOWN
import com.velmevex.consultdiag.model.GasTuneCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GasMathTest {
    @Test
    fun fuelModeFollowsTrimDriftWithHysteresis() {
        // The second argument is read against the third. null keeps UNKNOWN. 8.9 over 2.0 gives
        // PETROL, and 9.0 turns PETROL to GAS. On GAS, 5.5 holds, -1.0 returns to PETROL and -8.0
        // stays GAS.
        assertEquals(UNKNOWN, GasMath.nextFuelMode(UNKNOWN, 20.0, null))
        assertEquals(PETROL, GasMath.nextFuelMode(UNKNOWN, 8.9, 2.0))
        assertEquals(GAS, GasMath.nextFuelMode(PETROL, 9.0, 2.0))
        assertEquals(GAS, GasMath.nextFuelMode(GAS, 5.5, 2.0))
        assertEquals(PETROL, GasMath.nextFuelMode(GAS, -1.0, 2.0))
        assertEquals(GAS, GasMath.nextFuelMode(GAS, -8.0, 2.0))
    }

    @Test
    fun leanOnlyOnGasAtOrAboveThreshold() {
        // The threshold is 15 by default and inclusive; a third argument replaces it.
        assertTrue(GasMath.isLeanOnGas(GAS, 15.0))
        assertFalse(GasMath.isLeanOnGas(GAS, 14.9))
        assertFalse(GasMath.isLeanOnGas(PETROL, 30.0))
        assertFalse(GasMath.isLeanOnGas(GAS, null))
        assertTrue(GasMath.isLeanOnGas(GAS, 10.0, 8.0))
    }

    @Test
    fun bandsClampAndCellsMergeBothFuels() {
        // Out-of-range values clamp: rpm tops out at band 7, load at 5, and negatives go to 0.
        assertEquals(listOf(0, 2, 7), listOf(400, 2000, 9000).map { GasMath.rpmBand(it) })
        assertEquals(listOf(0, 2, 5), listOf(-5.0, 45.0, 120.0).map { GasMath.loadBand(it) })
        // Key 22 becomes cell (2, 2) and key 11 cell (1, 1). Each cell averages its petrol and gas
        // lists with their counts, so (2 + 4) / 2 = 3.0. A gas-only key gets 0.0 and count 0.
        val cells = GasMath.buildTuneCells(mapOf(22 to listOf(2.0, 4.0)), mapOf(22 to listOf(9.0), 11 to listOf(5.0)))
        assertEquals(listOf(GasTuneCell(1, 1, 0.0, 5.0, 0, 1), GasTuneCell(2, 2, 3.0, 9.0, 2, 1)), cells)
    }

    private fun verdict(vararg deltas: Double) = GasMath.tuneVerdict(deltas.mapIndexed { i, d -> GasTuneCell(i, 0, 0.0, d, 3, 3) })

    @Test
    fun verdictRules() {
        // With a count of 2, the level is 1 even at a 20 % delta.
        assertEquals(1, GasMath.tuneVerdict(listOf(GasTuneCell(0, 0, 0.0, 20.0, 3, 2))).second)
        assertTrue(GasMath.tuneVerdict(emptyList()).first.startsWith("Недостаточно данных"))
        // Mean deltas near ±10 % give level 2, and near ±5 % give level 1. A 15 % spread is
        // reported, while 6 and −2 give level 0.
        assertEquals(0, verdict(5.0, -4.0).second)
        assertEquals(2, verdict(12.0, 8.0).second)
        assertTrue(verdict(12.0, 8.0).first.startsWith("Сильное обеднение на газу (в среднем +10 %)"))
        assertEquals(1, verdict(6.0, 4.0).second)
        assertEquals(2, verdict(-12.0, -8.0).second)
        assertEquals(1, verdict(-6.0, -4.0).second)
        assertTrue(verdict(8.0, -7.0).first.startsWith("Разброс поправок по режимам 15 %"))
        assertEquals(0, verdict(6.0, -2.0).second)
    }
}
