package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRefuel

/**
 * Pure gas-budget math. No I/O, no Android deps, no Context.
 *
 * Actual consumption is derived from two or more refuels; the given estimate
 * is only the fallback when there is too little refuel history.
 */
object GasBudgetCalculator {

    /** Autogas-vs-petrol ratio: ~1.2 L of gas does the work of 1.0 L of petrol. */
    const val PETROL_EQUIVALENT_FACTOR = 1.2

    /** Below this, consumption per 100 km would be meaningless (fresh cylinder, no distance). */
    const val MIN_DISTANCE_KM = 1.0

    /**
     * Below this (~0.1 L/100 km) the formula would claim near-infinite range from any
     * nonzero balloon level — treat as "not enough data", not "1500 km".
     */
    const val MIN_L_PER_100_FOR_RANGE = 0.1

    /** Sanity ceiling: consumption above this means bad input data, not a real car. */
    const val MAX_L_PER_100 = 60.0

    /** Sanity ceiling for the range estimate. */
    const val MAX_RANGE_KM = 1_500.0

    /**
     * @param refuels every recorded refuel (any order; sorted internally by [GasRefuel.timestamp]).
     * @param balloonLiters current cylinder level.
     * @param estimatedLPer100 consumption estimate — used when [refuels] has too little history,
     *   and for the estimated cost per km.
     * @param petrolPricePerLiter the petrol price, for the savings figure.
     */
    fun compute(
        refuels: List<GasRefuel>,
        balloonLiters: Double,
        estimatedLPer100: Double,
        petrolPricePerLiter: Double,
    ): GasBudgetSummary {
        // Negative levels are clamped to 0, so the range below is never negative.
        val safeBalloon = balloonLiters.coerceAtLeast(0.0)
        if (refuels.isEmpty()) {
            // With no refuels, only the cylinder level is filled in.
            return GasBudgetSummary(balloonLiters = safeBalloon)
        }

        // Chronological order makes first and last the ends of the odometer span, and makes the
        // first refuel the one dropped below.
        val sorted = refuels.sortedBy { it.timestamp }

        // Entries without liters aren't real refuels — excluded from every cost total
        // so they can't dilute the average price per liter either.
        val paid = sorted.filter { it.liters > 0.0 }
        // The average is weighted by liters: 40 L at 25 and 20 L at 28 give 1560 / 60 = 26.0 per
        // liter. It is 0 when no entry has liters.
        val totalLiters = paid.sumOf { it.liters }
        val totalRubles = paid.sumOf { it.liters * it.pricePerLiter }
        val avgPrice = if (totalLiters > 0.0) totalRubles / totalLiters else 0.0

        // The odometer span covers ALL refuels, including any petrol-run segments between
        // them, so this is the overall cost per km rather than a pure-LPG figure.
        val firstOdo = sorted.first().odometerKm
        val lastOdo = sorted.last().odometerKm
        // A decreasing odometer clamps to 0 km, which sends consumption to the estimate.
        val totalKm = (lastOdo - firstOdo).coerceAtLeast(0.0)

        // Litres attributable to the SAME span [totalKm] measures: every refuel EXCEPT the
        // first one (those were already in the tank when the span started).
        val litersSpanningDistance = sorted.drop(1).sumOf { it.liters }

        // Refuels of 40, 35 and 37 L at 10 000, 10 400 and 10 800 km give 72 L over 800 km, which
        // is 9.0 L/100. The size check counts zero-liter entries too.
        val actualLPer100 = if (sorted.size >= 2 && totalKm >= MIN_DISTANCE_KM) {
            (litersSpanningDistance / totalKm * 100.0).coerceIn(0.0, MAX_L_PER_100)
        } else {
            // Not enough history to trust: fall back to the estimate, clamped the same.
            estimatedLPer100.coerceIn(0.0, MAX_L_PER_100)
        }

        val actualRublesPerKm = actualLPer100 * avgPrice / 100.0
        // The estimate here is floored at 0 but not capped at MAX_L_PER_100, unlike the fallback
        // above.
        val estimateRublesPerKm = estimatedLPer100.coerceAtLeast(0.0) * avgPrice / 100.0

        // Equivalent petrol consumption (see PETROL_EQUIVALENT_FACTOR) vs. actual gas spend
        // per 100 km — positive means gas is cheaper.
        val petrolLPer100 = actualLPer100 / PETROL_EQUIVALENT_FACTOR
        // Gas at 12 L/100 and 25 per liter, with petrol at 55, gives 10 × 55 − 12 × 25 = 250. The
        // result is negative when gas costs more per 100 km.
        val savings = if (actualLPer100 <= 0.0) {
            0.0
        } else {
            petrolLPer100 * petrolPricePerLiter - actualLPer100 * avgPrice
        }

        // 45 L left at 9 L/100 gives 500 km; any result is capped at 1500.
        val rangeKm = if (actualLPer100 > MIN_L_PER_100_FOR_RANGE) {
            (safeBalloon / actualLPer100 * 100.0).coerceIn(0.0, MAX_RANGE_KM)
        } else {
            0.0
        }

        // fills includes zero-liter entries, while the liter and cost totals do not.
        return GasBudgetSummary(
            fills = refuels.size,
            totalLiters = totalLiters,
            totalCost = totalRubles,
            avgPricePerLiter = avgPrice,
            distanceKm = totalKm,
            actualLPer100 = actualLPer100,
            actualCostPerKm = actualRublesPerKm,
            estimatedCostPerKm = estimateRublesPerKm,
            savingsPer100Km = savings,
            remainingRangeKm = rangeKm,
            balloonLiters = safeBalloon,
        )
    }
}
