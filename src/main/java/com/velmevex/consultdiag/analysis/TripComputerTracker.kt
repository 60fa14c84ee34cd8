/*
 * Integrates fuel flow and distance over samples into a TripComputerState. update converts MAF,
 * lambda, fuel trim and fuel mode into litres per hour, multiplies by the capped time since the
 * previous sample and adds the result to the totals. reset sets the start time and a fuel estimate
 * of 70% of the tank, and restoreTotals carries saved distance and fuel forward. The average uses
 * only the current fuel-mode segment, and without a panel level only petrol use lowers the
 * remaining-fuel estimate.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.TripComputerState

/**
 * Бортовой компьютер: расход из MAF и λ.
 */
class TripComputerTracker {
    private var state = TripComputerState()
    /**
     * Zero means there is no previous sample, so the next update adds no time.
     */
    private var lastSampleMs = 0L
    private var lastFuelMode: FuelMode? = null
    /**
     * Fuel and distance since the fuel mode last changed; these are the basis for the average.
     */
    private var segmentUsedL = 0.0
    private var segmentDistKm = 0.0

    /** Накопленное время поездки, с. */
    private var elapsedAccSec = 0.0

    /** Израсходовано бензина по MAF, л. */
    private var usedPetrolL = 0.0

    fun current(): TripComputerState = state

    fun currentFuelMode(): FuelMode = lastFuelMode ?: FuelMode.UNKNOWN

    /** Остаток считается от стартового уровня бака (70% объёма). */
    fun reset(tankLiters: Int, nowMs: Long = System.currentTimeMillis()): TripComputerState {
        lastSampleMs = nowMs
        elapsedAccSec = 0.0
        usedPetrolL = 0.0
        lastFuelMode = null
        segmentUsedL = 0.0
        segmentDistKm = 0.0
        val startFuel = tankLiters * 0.70
        state = TripComputerState(
            remainingFuelL = startFuel,
            rangeKm = startFuel * 10.0,
        )
        return state
    }

    /** Продолжает пробег и расход, сохранённые до перезапуска. */
    fun restoreTotals(distanceKm: Double, usedFuelL: Double): TripComputerState {
        // Replaces only distance and used fuel; elapsed time and the petrol total keep their
        // current values.
        state = state.copy(distanceKm = distanceKm, usedFuelL = usedFuelL)
        return state
    }

    fun usedPetrolLiters(): Double = usedPetrolL

    /** Разрыв сессии OBD: сбрасывает отсчёт времени между выборками. */
    fun clearSession() {
        // Totals in state and the trip time are kept; the next update adds no time because
        // lastSampleMs is 0.
        lastSampleMs = 0L
    }

    fun update(
        mafGs: Double,
        speedKmh: Int,
        tankLiters: Int,
        /** Суммарная коррекция топлива, %. */
        fuelCorrectionPercent: Double,
        nowMs: Long,
        /** Уровень топлива с панели, % (если известен). */
        fuelLevelPercent: Double? = null,
        fuelMode: FuelMode = FuelMode.PETROL,
        lambda: Double = 1.0,
    ): TripComputerState {
        // A gap is capped at 5 s, so samples 12 s apart add 5 s; a non-increasing nowMs adds 0.
        val dtSec = if (lastSampleMs > 0L && nowMs > lastSampleMs) {
            ((nowMs - lastSampleMs) / 1000.0).coerceIn(0.0, 5.0)
        } else {
            0.0
        }
        lastSampleMs = nowMs
        // Lambda outside 0.6..1.8, or NaN, falls back to 1.0.
        val safeLambda = lambda.takeIf { it in MIN_LAMBDA..MAX_LAMBDA } ?: 1.0
        val isGas = fuelMode == FuelMode.GAS

        val afr = if (isGas) 15.6 else 14.7
        val density = if (isGas) 0.54 else 0.745
        val fuelTrim = fuelCorrectionPercent / 100.0 + 1.0
        // Petrol, MAF 3 g/s, λ 1, trim 0%: 3/14.7 × 3600 / 745 ≈ 0.99 L/h. A negative result is
        // clamped to zero.
        val instLPerH = (mafGs / (afr * safeLambda) * 3600.0 / (1000.0 * density) * fuelTrim)
            .coerceAtLeast(0.0)

        val dFuel = instLPerH * (dtSec / 3600.0)
        val dDist = speedKmh * (dtSec / 3600.0)

        // The first update after reset always starts a new segment, because lastFuelMode is null.
        if (fuelMode != lastFuelMode) {
            lastFuelMode = fuelMode
            segmentUsedL = 0.0
            segmentDistKm = 0.0
        }

        segmentUsedL += dFuel
        segmentDistKm += dDist
        // Gas use stays out of the petrol total that drives the fallback remaining-fuel estimate.
        if (!isGas) {
            usedPetrolL += dFuel
        }
        elapsedAccSec += dtSec

        val usedFuel = state.usedFuelL + dFuel
        val dist = state.distanceKm + dDist
        // Truncates to whole seconds while the fractional time keeps accumulating.
        val time = elapsedAccSec.toLong()

        val remaining = when {
            // A panel level within 0..100 wins. On gas without one, the previous remaining value
            // is kept.
            fuelLevelPercent != null && fuelLevelPercent in 0.0..100.0 ->
                (tankLiters * fuelLevelPercent / 100.0).coerceAtLeast(0.0)
            isGas -> state.remainingFuelL
            else -> (tankLiters * 0.70 - usedPetrolL).coerceAtLeast(0.0)
        }

        // Below 5 km/h the instant value is 0, which avoids dividing by a near-zero speed; 0.99
        // L/h at 50 km/h gives about 1.97 L/100 km.
        val instant100 = if (speedKmh >= 5) {
            (instLPerH / speedKmh * 100.0).coerceIn(0.0, 60.0)
        } else {
            0.0
        }

        /** Средний расход только по сегменту того же типа топлива. */
        val avg100 = if (segmentDistKm >= MIN_AVG_DISTANCE_KM) {
            (segmentUsedL / segmentDistKm * 100.0).coerceIn(0.0, 60.0)
        } else {
            // Until the segment covers 0.05 km, the instant value stands in for the average.
            instant100
        }

        // At 1 L/100 km or less, range keeps its previous value; 35 L at 7 L/100 km gives 500 km.
        val rangeKm = if (avg100 > 1.0) remaining / avg100 * 100.0 else state.rangeKm

        state = TripComputerState(
            instantLPer100 = instant100,
            fuelRateLPerH = instLPerH,
            remainingFuelL = remaining,
            rangeKm = rangeKm,
            avgLPer100 = avg100,
            usedFuelL = usedFuel,
            distanceKm = dist,
            elapsedSec = time,
        )
        return state
    }

    private companion object {
        const val MIN_AVG_DISTANCE_KM = 0.05
        /** Допустимый диапазон λ для расчёта мгновенного расхода. */
        const val MIN_LAMBDA = 0.6
        const val MAX_LAMBDA = 1.8
    }
}
