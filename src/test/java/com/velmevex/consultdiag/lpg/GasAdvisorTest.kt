/*
 * Checks which finding ids GasAdvisor.evaluate returns for a gas pressure, a reducer temperature,
 * a lean flag and a fuel mode. The helper defaults to temperature 0.0, not lean, on petrol.
 */
package com.velmevex.consultdiag.lpg

import com.velmevex.consultdiag.analysis.GasAdvisor
import com.velmevex.consultdiag.model.FuelMode.GAS
import com.velmevex.consultdiag.model.FuelMode.PETROL
import org.junit.Assert.assertEquals
import org.junit.Test

class GasAdvisorTest {
    private fun ids(p: Double, t: Double = 0.0, lean: Boolean = false, gas: Boolean = false) =
        GasAdvisor.evaluate(p, t, lean, if (gas) GAS else PETROL).map { it.id }

    @Test
    fun pressureBands() {
        assertEquals(listOf("gas_pressure_low"), ids(0.5))
        assertEquals(listOf("gas_pressure_borderline"), ids(0.85))
        assertEquals(emptyList<String>(), ids(1.2))
        assertEquals(listOf("gas_pressure_high"), ids(2.5))
        assertEquals(listOf("gas_pressure_critical"), ids(2.6))
        // Pressure 0.0 yields nothing, just as temperature 0.0 adds nothing in every pressure
        // case.
        assertEquals(emptyList<String>(), ids(0.0))
    }

    @Test
    fun reducerTemperatureBands() {
        assertEquals(listOf("gas_reducer_frozen"), ids(1.2, -11.0))
        assertEquals(listOf("gas_reducer_cold"), ids(1.2, 5.0))
        assertEquals(emptyList<String>(), ids(1.2, 40.0))
        assertEquals(listOf("gas_reducer_hot"), ids(1.2, 66.0))
    }

    @Test
    fun leanAndLowPressureRiskOnlyOnGasDangerFirst() {
        assertEquals(emptyList<String>(), ids(1.2, lean = true))
        assertEquals(listOf("gas_pressure_borderline"), ids(0.7))
        // Lean and the low-pressure risk count only on GAS, and the lean finding is listed before
        // the pressure ones.
        assertEquals(listOf("gas_lean_confirmed", "gas_pressure_borderline", "gas_low_pressure_risk"), ids(0.7, lean = true, gas = true))
    }
}
