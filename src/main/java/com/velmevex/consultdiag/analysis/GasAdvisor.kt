/*
 * Turns one reading of gas pressure, reducer temperature, a lean flag and the fuel mode into a
 * list of findings, each with Russian and English text. evaluate runs the pressure and
 * reducer-temperature classifiers, and each adds at most one finding. It then adds two more checks
 * that apply only in gas mode: one for a confirmed lean condition and one for low pressure. The
 * list comes back with danger findings (2) before warning findings (1). No state is kept between
 * calls.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import java.util.Locale

/**
 * Pure gas-mode rules engine. Turns live telemetry into short findings.
 * No I/O, no Android dependencies, deterministic for the same snapshot.
 */
object GasAdvisor {

    /**
     * The pressure bands are below 0.60 (danger), up to 0.85 (warning), 0.85 to 1.90 (no finding),
     * 1.90 to 2.50 inclusive (warning) and above 2.50 (danger).
     */
    private const val PRESSURE_LOW_BAR = 0.60
    private const val PRESSURE_BORDERLINE_MAX_BAR = 0.85
    private const val PRESSURE_HIGH_MIN_BAR = 1.90
    private const val PRESSURE_HIGH_MAX_BAR = 2.50
    /**
     * The reducer temperature bands are below -10 (danger), up to 5 (warning), 5 to 65 (no
     * finding) and above 65 (warning).
     */
    private const val TEMP_FROZEN_C = -10.0
    private const val TEMP_COLD_MAX_C = 5.0
    private const val TEMP_HOT_C = 65.0

    /**
     * Only the ordering in evaluate uses these severities, and a higher number sorts first.
     */
    private const val SEVERITY_DANGER = 2
    private const val SEVERITY_WARNING = 1

    fun evaluate(
        pressureBar: Double,
        reducerTempC: Double,
        leanOnGas: Boolean,
        fuelMode: FuelMode,
    ): List<GasFinding> {
        val findings = mutableListOf<GasFinding>()

        // Both classifiers run in every fuel mode. Only the two checks below depend on fuelMode.
        pressureFinding(pressureBar)?.let { findings += it }
        reducerTempFinding(reducerTempC)?.let { findings += it }

        if (leanOnGas && fuelMode == FuelMode.GAS) {
            findings += GasFinding(
                id = "gas_lean_confirmed",
                severity = SEVERITY_DANGER,
                title = "Обеднение на газу (подтверждено)",
                detail = "Коррекции выше порога; проверьте давление газа и множитель карты, не продолжайте нагрузку.",
                titleEn = "Lean on LPG (confirmed)",
                detailEn = "Trims are beyond the threshold; check gas pressure and the map multiplier, do not keep loading the engine.",
            )
        }

        // This check adds to the borderline or low finding rather than replacing it. For example,
        // 0.70 bar in gas mode yields both gas_pressure_borderline and gas_low_pressure_risk.
        if (fuelMode == FuelMode.GAS &&
            pressureBar > 0.0 &&
            pressureBar < PRESSURE_BORDERLINE_MAX_BAR
        ) {
            findings += GasFinding(
                id = "gas_low_pressure_risk",
                severity = SEVERITY_WARNING,
                title = "Риск обеднения при низком давлении",
                detail = "На газу при %.2f бар карта обедняется под нагрузкой.".format(Locale.US, pressureBar),
                titleEn = "Lean risk at low pressure",
                detailEn = "On LPG at %.2f bar the map leans out under load.".format(Locale.US, pressureBar),
            )
        }

        // The sort is stable, so findings with equal severity keep their insertion order:
        // pressure, temperature, lean, then low-pressure risk.
        return findings.sortedByDescending { it.severity }
    }

    private fun pressureFinding(pressureBar: Double): GasFinding? {
        // A zero or negative pressure produces no finding here. The same guard in evaluate also
        // skips the low-pressure risk.
        if (pressureBar <= 0.0) return null
        // The branches are checked in order, so each one only sees values that the earlier bounds
        // let through. Values between 0.85 and 1.90 match no branch and return null.
        return when {
            pressureBar < PRESSURE_LOW_BAR -> GasFinding(
                id = "gas_pressure_low",
                severity = SEVERITY_DANGER,
                title = "Давление газа низкое",
                detail = "%.2f бар: проверьте фильтр, редуктор и замерзание; на газу нельзя ехать под нагрузкой.".format(Locale.US, pressureBar),
                titleEn = "Gas pressure low",
                detailEn = "%.2f bar: check the filter, the reducer and freezing; do not drive on LPG under load.".format(Locale.US, pressureBar),
            )
            pressureBar <= PRESSURE_BORDERLINE_MAX_BAR -> GasFinding(
                id = "gas_pressure_borderline",
                severity = SEVERITY_WARNING,
                title = "Давление газа у нижней границы",
                detail = "%.2f бар: проверьте фильтр и настройку редуктора.".format(Locale.US, pressureBar),
                titleEn = "Gas pressure at the lower limit",
                detailEn = "%.2f bar: check the filter and reducer setting.".format(Locale.US, pressureBar),
            )
            // The range is closed, so exactly 2.50 bar gives the high warning, not the critical
            // danger.
            pressureBar in PRESSURE_HIGH_MIN_BAR..PRESSURE_HIGH_MAX_BAR -> GasFinding(
                id = "gas_pressure_high",
                severity = SEVERITY_WARNING,
                title = "Давление газа повышенное",
                detail = "%.2f бар: проверьте настройку редуктора.".format(Locale.US, pressureBar),
                titleEn = "Gas pressure high",
                detailEn = "%.2f bar: check the reducer setting.".format(Locale.US, pressureBar),
            )
            pressureBar > PRESSURE_HIGH_MAX_BAR -> GasFinding(
                id = "gas_pressure_critical",
                severity = SEVERITY_DANGER,
                title = "Давление газа слишком высокое",
                detail = "%.2f бар: возможен разрыв шлангов, прекратите движение на газу.".format(Locale.US, pressureBar),
                titleEn = "Gas pressure too high",
                detailEn = "%.2f bar: hoses may burst, stop driving on LPG.".format(Locale.US, pressureBar),
            )
            else -> null
        }
    }

    private fun reducerTempFinding(reducerTempC: Double): GasFinding? {
        // Only an exact 0.0 is skipped. For example, -0.5 still reaches the cold branch.
        if (reducerTempC == 0.0) return null
        return when {
            // Locale.US formatting keeps a dot as the decimal separator whatever the device locale
            // is, and %.0f rounds to whole degrees. For example, -12.4 is shown as -12 °C.
            reducerTempC < TEMP_FROZEN_C -> GasFinding(
                id = "gas_reducer_frozen",
                severity = SEVERITY_DANGER,
                title = "Редуктор переохлаждён",
                detail = "%.0f °C: риск обмерзания редуктора, проверьте подогрев ОЖ.".format(Locale.US, reducerTempC),
                titleEn = "Reducer overcooled",
                detailEn = "%.0f °C: risk of reducer icing, check the coolant heating.".format(Locale.US, reducerTempC),
            )
            // This branch is reached only from -10 inclusive upward. For example, -3 °C gives
            // gas_reducer_cold.
            reducerTempC <= TEMP_COLD_MAX_C -> GasFinding(
                id = "gas_reducer_cold",
                severity = SEVERITY_WARNING,
                title = "Редуктор холодный",
                detail = "%.0f °C: зимой возможен переход на бензин, проверьте подогрев.".format(Locale.US, reducerTempC),
                titleEn = "Reducer cold",
                detailEn = "%.0f °C: a switch back to petrol is possible in winter, check the heating.".format(Locale.US, reducerTempC),
            )
            reducerTempC > TEMP_HOT_C -> GasFinding(
                id = "gas_reducer_hot",
                severity = SEVERITY_WARNING,
                title = "Редуктор перегрет",
                detail = "%.0f °C: проверьте циркуляцию ОЖ через редуктор.".format(Locale.US, reducerTempC),
                titleEn = "Reducer overheated",
                detailEn = "%.0f °C: check coolant circulation through the reducer.".format(Locale.US, reducerTempC),
            )
            else -> null
        }
    }
}
