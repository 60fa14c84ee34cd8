package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.GasTuneCell
import java.util.Locale
import kotlin.math.abs

/**
 * Математика работы на газе (пропан) и бензине:
 *  • оценка расхода топлива л/100 км по MAF и λ;
 *  • авто-режим: по отклонению LTFT от эталона определяется текущее топливо;
 *  • бедный газ: общий LTFT при газе сильно выше нормы;
 *  • карта поправок по оборотам/нагрузке и вывод по настройке газа.
 *
 * Массовый расход топлива = MAF / (AFR × λ), затем перевод в объём
 * через плотность топлива.
 */
object GasMath {

    // ── Расход топлива ───────────────────────────────────────────────────

    const val AFR_PETROL = 14.7       // стехиометрический AFR бензина
    const val AFR_LPG = 15.6          // стехиометрический AFR пропана
    const val DENSITY_PETROL = 0.745  // кг/л
    const val DENSITY_LPG = 0.54      // кг/л

    /**
     * @param mafGramsPerSec расход воздуха ECU (MAF), г/с
     * @param lambda         λ; вне диапазона 0.6..1.8 принимается равной 1.0
     * @param speedKmh       скорость; ниже 3 км/ч расход не считается
     * @param airFuelRatio   стехиометрический массовый AFR
     * @param densityKgPerL  плотность жидкого топлива
     */
    fun litersPer100Km(
        mafGramsPerSec: Double,
        lambda: Double,
        speedKmh: Double,
        airFuelRatio: Double,
        densityKgPerL: Double,
    ): Double {
        // Zero MAF or speeds under 3 km/h return 0.0, which also keeps a near-zero speed from
        // inflating the result.
        if (mafGramsPerSec <= 0.0 || speedKmh < 3.0) return 0.0
        val lam = if (lambda in 0.6..1.8) lambda else 1.0
        val fuelGramsPerSec = mafGramsPerSec / (airFuelRatio * lam)
        // Example: MAF 10 g/s, λ 1.0, petrol gives 10 / 14.7 ≈ 0.680 g/s, ×3600 / 745 ≈ 3.29 L/h,
        // and 5.48 L/100 km at 60 km/h.
        val litersPerHour = fuelGramsPerSec * 3600.0 / (densityKgPerL * 1000.0)
        // Results are clamped to 0..80 L/100 km.
        return (litersPerHour / speedKmh * 100.0).coerceIn(0.0, 80.0)
    }

    // ── Карта поправок по оборотам/нагрузке ──────────────────────────────

    /**
     * Example: 2000 rpm falls in band (1500 / 700) = 2, labelled "1900–2600". Everything from 5400
     * rpm up lands in band 7.
     */
    fun rpmBand(rpm: Int): Int = ((rpm - GasMapExporter.RPM_OFFSET) / GasMapExporter.RPM_STEP).coerceIn(0, 7)
    /**
     * Loads of 100 % and above fall in band 5.
     */
    fun loadBand(loadPercent: Double): Int = (loadPercent / GasMapExporter.LOAD_STEP).toInt().coerceIn(0, 5)
    /**
     * The key must be reversible with /10 and %10 in buildTuneCells. This only holds while
     * loadBand stays below 10.
     */
    fun cellKey(rpmBand: Int, loadBand: Int): Int = rpmBand * 10 + loadBand
    fun rpmBandLabel(band: Int): String =
        "${GasMapExporter.RPM_OFFSET + band * GasMapExporter.RPM_STEP}–${GasMapExporter.RPM_OFFSET + (band + 1) * GasMapExporter.RPM_STEP}"
    fun loadBandLabel(band: Int): String = "${band * GasMapExporter.LOAD_STEP}–${(band + 1) * GasMapExporter.LOAD_STEP} %"

    // ── Авто-режим по обратной связи ─────────────────────────────────────

    /**
     * Гистерезисный автомат по отклонению EWMA LTFT от эталона:
     * на бензине отклонение ≥ 7 п.п. — переход на газ, на газе
     * |отклонение| ≤ 3 п.п. — возврат на бензин.
     */
    const val GAS_SWITCH_STEP_PCT = 7.0   // бензин → газ
    const val GAS_SWITCH_BACK_PCT = 3.0   // LTFT вернулся к эталону: газ → бензин
    const val LEAN_ON_GAS_PCT = 15.0      // общий LTFT на газе → бедная смесь

    fun nextFuelMode(
        current: FuelMode,
        ewmaLtft: Double,
        baselineLtft: Double?,
    ): FuelMode {
        if (baselineLtft == null) return current // эталона нет
        val delta = ewmaLtft - baselineLtft
        // The two thresholds form a hysteresis band. Example with baseline 2: an EWMA of 9.5
        // (delta 7.5) switches to GAS, and GAS holds until the EWMA is back within 2 ± 3. On gas,
        // a large negative delta also keeps GAS. Every mode other than GAS is treated like petrol.
        return when (current) {
            FuelMode.GAS ->
                if (abs(delta) <= GAS_SWITCH_BACK_PCT) FuelMode.PETROL
                else FuelMode.GAS
            else ->
                if (delta >= GAS_SWITCH_STEP_PCT) FuelMode.GAS
                else FuelMode.PETROL
        }
    }

    fun isLeanOnGas(
        mode: FuelMode,
        totalLtft: Double?,
        thresholdPct: Double = LEAN_ON_GAS_PCT,
    ): Boolean = mode == FuelMode.GAS &&
        totalLtft != null && totalLtft >= thresholdPct

    /**
     * Сводит накопленные отсчёты в список ячеек (только заполненные).
     * @param petrol/gas : cellKey -> список значений «суммарная коррекция топлива %»
     */
    fun buildTuneCells(
        petrol: Map<Int, List<Double>>,
        gas: Map<Int, List<Double>>,
    ): List<GasTuneCell> {
        // Combining the two key sets removes duplicates. Sorting orders cells by rpm band first,
        // then by load band.
        val keys = (petrol.keys + gas.keys).sorted()
        return keys.mapNotNull { key ->
            val p = petrol[key].orEmpty()
            val g = gas[key].orEmpty()
            // A cell is kept if either fuel has samples. An empty side gets an average of 0.0 and
            // a count of 0.
            if (p.isEmpty() && g.isEmpty()) null else
                GasTuneCell(
                    key / 10, key % 10,
                    if (p.isEmpty()) 0.0 else p.average(),
                    if (g.isEmpty()) 0.0 else g.average(),
                    p.size, g.size,
                )
        }
    }

    /**
     * Итоговый вывод по карте газа. Учитываются только ячейки, где на каждом
     * топливе есть ≥3 отсчёта.
     */
    fun tuneVerdict(
        cells: List<GasTuneCell>,
    ): Pair<String, Int> { // (текст, уровень: 0 — в норме, 1 — внимание, 2 — серьёзно)
        val comparable = cells.filter { it.petrolSamples >= 3 && it.gasSamples >= 3 }
        if (comparable.isEmpty()) {
            return "Недостаточно данных: нужно минимум 3 отсчёта в ячейке на каждом топливе. " to 1
        }
        val deltas = comparable.map { it.delta } // > 0: на газу смесь беднее
        // comparable is non-empty here, so average, maxOf, max and min cannot fail on an empty
        // list.
        val mean = deltas.average()
        val maxAbsDelta = deltas.maxOf { abs(it) }
        val gasDiff = deltas.max() - deltas.min() // разброс правок по режимам

        // Branch order matters: a small maxAbsDelta wins first, then the mean, and only then the spread
        // across modes. Example: deltas [8, −7] give maxAbsDelta 8 and mean 0.5, so gasDiff 15 produces
        // the reducer warning.
        return when {
            maxAbsDelta <= 5.0 ->
                "Карта газа настроена хорошо: отклонение коррекций ≤ 5 %." to 0
            // средняя поправка: плюс — бедно на газу, минус — богато
            mean >= 10.0 ->
                    "Сильное обеднение на газу (в среднем %+.0f %%): увеличьте подачу газа примерно на %.0f %% и повторите замер. Ездить так нельзя — риск подгорания клапанов.".format(Locale.US, mean, mean) to 2
            mean >= 5.0 ->
                    "Немного бедная смесь на газу (%+.0f %%): добавьте ≃%.0f %% подачи и повторите замер.".format(Locale.US, mean, mean) to 1
            mean <= -10.0 ->
                    "Сильное переобогащение на газу (%.0f %%): убавьте подачу примерно на %.0f %%.".format(Locale.US, mean, abs(mean)) to 2
            mean <= -5.0 ->
                    "Немного богатая смесь на газу (%.0f %%): уберите ≃%.0f %% подачи.".format(Locale.US, mean, abs(mean)) to 1
            // среднее в норме, но режимы сильно расходятся
            gasDiff > 12.0 ->
                    "Разброс поправок по режимам %.0f %% при среднем %+.0f %%: проверьте давление редуктора и равномерность газовых форсунок.".format(Locale.US, gasDiff, mean) to 1
                    else ->
                        "Небольшие отклонения (%+.0f %%): карту можно оставить, погрешность в пределах допуска.".format(Locale.US, mean) to 0
                    }
                }

    /** Стоимость 1 км: л/100 км × цена литра / 100. */
    fun costPerKm(lPer100: Double, pricePerLiter: Double): Double =
        (lPer100.coerceAtLeast(0.0) * pricePerLiter.coerceAtLeast(0.0)) / 100.0

}
