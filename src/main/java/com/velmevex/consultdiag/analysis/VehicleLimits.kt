package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import kotlin.math.abs
import kotlin.math.max

/**
 * Допускаемые диапазоны параметров двигателя и вариатора.
 *
 *   - MAF на холостом ≈ 0.95–1.55 г/с на литр объёма. Для 1.6 → ~1.52–2.48 г/с.
 *   - MAF на 2500 об/мин ≈ 3.0–5.6 г/с на литр объёма.
 *   - |LTFT| ≥ 12% — внимание, ≥ 15% — за пределами нормы.
 *   - CVT температура ≥ 95 °C — внимание, ≥ 115 °C — перегрев.
 */
object VehicleLimits {

    /** MAF на холостом в пересчёте на 1 л рабочего объёма двигателя. */
    const val MAF_IDLE_MIN_PER_L = 0.95
    const val MAF_IDLE_MAX_PER_L = 1.55

    /** MAF на 2500 об/мин, в пересчёте на 1 л. */
    const val MAF_2500_MIN_PER_L = 3.0
    const val MAF_2500_MAX_PER_L = 5.6

    /** |LTFT| ≥ порог → коррекция подсвечивается превентивно (до формального DTC). */
    const val LTFT_WARN = 12.0

    /** |LTFT| ≥ порог → заведомо за пределами штатной адаптации. */
    const val LTFT_SEVERE = 15.0

    /** Пороги износа CVTF. */
    const val CVT_DETERIORATION_WARN = 180_000
    const val CVT_DETERIORATION_MAX = 210_000

    /** Верхняя граница нормальной температуры CVTF. */
    const val CVT_TEMP_NORMAL_MAX = 95.0

    /** Горячее масло. */
    const val CVT_TEMP_HOT = 100.0

    /** Красная зона: перегрев масла. */
    const val CVT_TEMP_OVERHEAT = 115.0

    /** Разница LTFT1 − LTFT2 ≥ порог → сдвиг коэффициента только у одного ряда. */
    const val BANK_IMBALANCE = 10.0

    /** Рекомендованный диапазон MAF на холостом для N объёма мотора (литры). */
    fun mafIdleRange(displacementL: Double): ClosedFloatingPointRange<Double> {
        // Displacement is clamped to 0.8–6.5 L before scaling. Example: 10 L clamps to 6.5 →
        // 6.175–10.075 g/s.
        val liters: Double = displacementL.coerceIn(0.8, 6.5)
        return (liters * MAF_IDLE_MIN_PER_L)..(liters * MAF_IDLE_MAX_PER_L)
    }

    /** Рекомендованный диапазон MAF на 2500 об/мин для N объёма мотора (литры). */
    fun maf2500Range(displacementL: Double): ClosedFloatingPointRange<Double> {
        // Same clamp; 2.0 L gives 6.0–11.2 g/s.
        val liters: Double = displacementL.coerceIn(0.8, 6.5)
        return (liters * MAF_2500_MIN_PER_L)..(liters * MAF_2500_MAX_PER_L)
    }

    /** 0 = норма, 1 = подогрев (внимание), 2 = горяч (опасная). */
    fun cvtTempSeverity(tempC: Double?): Int = when {
        tempC == null -> 0
        // Checked highest first: 95 °C up to below 115 °C is level 1, 115 °C and above is level 2;
        // null counts as normal.
        tempC >= CVT_TEMP_OVERHEAT -> 2
        tempC >= CVT_TEMP_NORMAL_MAX -> 1
        else -> 0
    }

    /** 0 = колебания в пределах коррекции, 1 = внимание, 2 = за штатным. */
    fun ltftSeverity(ltftPct: Double?): Int {
        if (ltftPct == null) return 0
        val v = abs(ltftPct)
        return when {
            // Sign is ignored: +13% and −13% are both level 1.
            v >= LTFT_SEVERE -> 2
            v >= LTFT_WARN -> 1
            else -> 0
        }
    }

    /** Обеднение на газу оценивается не ниже уровня «внимание». */
    fun leanSeverityForFuel(ltftPct: Double?, fuelMode: FuelMode): Int {
        val base = ltftSeverity(ltftPct)
        // A normal reading stays 0 for any fuel.
        if (base == 0) return 0
        // Positive LTFT counts as lean; a negative value keeps the base level.
        val lean = ltftPct != null && ltftPct > 0
        if (!lean) return base
        return when (fuelMode) {
            FuelMode.GAS -> max(base, 1)
            else -> base
        }
    }
}
