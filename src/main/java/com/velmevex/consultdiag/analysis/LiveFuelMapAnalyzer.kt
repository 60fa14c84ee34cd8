/*
 * Sorts live samples into eight 0.1-bar manifold-pressure bins, keeping running sums of petrol and
 * gas injector times and short-term trim, then turns them into per-bin averages. Callers pass each
 * sample to record(), read snapshot() at any time, and call reset() to empty all bins, which are
 * the only shared state.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import java.util.Locale

/**
 * Aggregates injector pulse width by MAP bin for petrol vs gas corrections.
 */
class LiveFuelMapAnalyzer {

    data class MapBinSummary(
        val binIndex: Int,
        val mapRangeLabel: String,
        val petrolCount: Int,
        val petrolAvgMs: Double?,
        val gasCount: Int,
        val gasAvgPetrolMs: Double?,
        val gasAvgGasMs: Double?,
        val gasStftAvgPct: Double?
    ) {
        /**
         * Percent gap between petrol-injector time measured on gas and on petrol; for example, 3.0
         * ms on petrol and 3.3 ms on gas gives +10%. Null if either average is missing or the
         * petrol average is not above 0.2 ms.
         */
        val trimDeviationPct: Double?
            get() = if (petrolAvgMs != null && gasAvgPetrolMs != null && petrolAvgMs > 0.2) {
                ((gasAvgPetrolMs - petrolAvgMs) / petrolAvgMs) * 100.0
            } else null
    }

    private data class Accumulator(
        var petrolCnt: Int = 0,
        var petrolSumMs: Double = 0.0,
        var gasCnt: Int = 0,
        var gasPetrolCnt: Int = 0,
        var gasPetrolSumMs: Double = 0.0,
        var gasGasSumMs: Double = 0.0,
        var gasStftCnt: Int = 0,
        var gasStftSum: Double = 0.0
    )

    private val bins = Array(8) { Accumulator() }

    fun reset() {
        for (i in bins.indices) bins[i] = Accumulator()
    }

    fun record(
        mapBar: Double?,
        petrolMs: Double?,
        gasMs: Double?,
        fuelMode: FuelMode,
        stftAvg: Double?
    ) {
        if (mapBar == null || mapBar < 0.15 || mapBar > 1.25) return
        // For example, 0.57 bar gives 3.7, which truncates to bin 3. Readings from 0.15 to 0.2
        // truncate toward zero into bin 0, and everything above 0.9 up to 1.25 falls into bin 7.
        val idx = ((mapBar - 0.2) / 0.1).toInt().coerceIn(0, bins.lastIndex)
        val acc = bins[idx]

        when {
            // A gas sample needs a valid gas time. Petrol time and trim have their own counts, so
            // their averages ignore samples that lack them.
            fuelMode == FuelMode.GAS && isValidInjectorMs(gasMs) -> {
                acc.gasCnt++
                acc.gasGasSumMs += gasMs ?: 0.0
                if (isValidInjectorMs(petrolMs)) {
                    acc.gasPetrolCnt++
                    acc.gasPetrolSumMs += petrolMs ?: 0.0
                }
                if (stftAvg != null) {
                    acc.gasStftCnt++
                    acc.gasStftSum += stftAvg
                }
            }
            // Every mode other than GAS counts as petrol. A sample whose time for its mode is out
            // of range is dropped.
            fuelMode != FuelMode.GAS && isValidInjectorMs(petrolMs) -> {
                acc.petrolCnt++
                acc.petrolSumMs += petrolMs ?: 0.0
            }
        }
    }

    fun snapshot(): List<MapBinSummary> = bins.mapIndexed { i, acc ->
        val lo = 0.2 + i * 0.1
        val hi = lo + 0.1
        MapBinSummary(
            binIndex = i,
            mapRangeLabel = String.format(Locale.US, "%.1f–%.1f бар", lo, hi),
            petrolCount = acc.petrolCnt,
            petrolAvgMs = if (acc.petrolCnt > 0) acc.petrolSumMs / acc.petrolCnt else null,
            gasCount = acc.gasCnt,
            gasAvgPetrolMs = if (acc.gasPetrolCnt > 0 && acc.gasPetrolSumMs > 0) {
                acc.gasPetrolSumMs / acc.gasPetrolCnt
            } else null,
            gasAvgGasMs = if (acc.gasCnt > 0) acc.gasGasSumMs / acc.gasCnt else null,
            gasStftAvgPct = if (acc.gasStftCnt > 0) acc.gasStftSum / acc.gasStftCnt else null
        )
    }.filter { it.petrolCount > 0 || it.gasCount > 0 }

    private fun isValidInjectorMs(value: Double?): Boolean =
        value != null && value in MIN_INJECTOR_MS..MAX_INJECTOR_MS

    private companion object {
        const val MIN_INJECTOR_MS = 0.2
        const val MAX_INJECTOR_MS = 30.0
    }
}
