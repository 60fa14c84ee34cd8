/*
 * Turns standard OBD-II trouble codes into Russian hints for a car running on LPG, offers a
 * searchable list of gas controller faults, and cross-checks live sensor readings into hint
 * strings. hintFor first passes the code through canonical, then tests the fixed code sets in
 * order, and finally tries cylinderNumber for per-cylinder misfire codes. lookupControllerFault
 * only filters controllerFaults, and crossDiagnose works only from its arguments. The object holds
 * no mutable state, so callers can use these methods in any order.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale
import kotlin.math.abs

/**
 * Contextual hints for standard DTCs read while the engine runs on LPG.
 *
 * Note: P0300 means misfires on one or more cylinders, so no single cylinder is named for it.
 */
object GasDtcAdvisor {

    /**
     * Bounds used by cylinderNumber, so only P0301 through P0312 get a per-cylinder hint.
     */
    private const val CYLINDER_FIRST = 1
    private const val CYLINDER_LAST = 12

    /** Random/multiple-cylinder misfire code. */
    private const val MISFIRE_ALL_CYLINDERS = "P0300"

    /** Fault entry of an LPG controller; the English texts default to the Russian ones. */
    data class GasControllerFaultInfo(
        val code: Int,
        val titleRu: String,
        val causesRu: String,
        val checkOrderRu: String,
        val titleEn: String = titleRu,
        val causesEn: String = causesRu,
        val checkOrderEn: String = checkOrderRu
    )

    /**
     * Returns null when not on gas, when the normalised code is empty, or when no rule matches.
     * Example: " p0171 " becomes "P0171", which is in MIX_CODES, so the mixture hint is returned.
     */
    fun hintFor(code: String, onGas: Boolean): String? {
        if (!onGas) return null
        val normalized = canonical(code)
        if (normalized.isEmpty()) return null
        if (normalized in MIX_CODES) {
            return "Смесь на газу: проверьте давление редуктора, газовый фильтр и множитель карты. " +
                "Для сравнения снимите коррекции на бензине."
        }
        if (normalized == MISFIRE_ALL_CYLINDERS) {
            return "Пропуски на газу: чаще всего газовые форсунки, шланги или зазор свечей. " +
                "Сравните счётчики Mode 06 на бензине и на газу."
        }
        if (normalized in O2_SLOW_CODES) {
            return "Медленный отклик датчика кислорода на газу: сверьте график с бензиновым режимом, " +
                "проверьте герметичность выпуска."
        }
        if (normalized in CATALYST_CODES) {
            return "Эффективность катализатора: обеднение на газу могло его повредить. " +
                "Сначала устраните причину смеси."
        }
        if (normalized in FUEL_PRESSURE_CODES) {
            return "Давление топлива: на газу проверьте редуктор/фильтр, на бензине — насос и регулятор."
        }
        /**
         * Fallback for per-cylinder misfires: "P0304" yields cylinder 4. The return inside let
         * leaves hintFor itself, not just the lambda.
         */
        cylinderNumber(normalized)?.let { cyl ->
            return "Пропуски в цилиндре $cyl на газу: сначала газовая форсунка этого цилиндра, затем ВВ-часть."
        }
        return null
    }

    /**
     * Known LPG controller faults, keyed by their numeric code.
     */
    val controllerFaults = listOf(
        GasControllerFaultInfo(
            code = 0,
            titleRu = "Ошибка датчика давления газа (слишком низкое)",
            causesRu = "Забитые фильтры, пустой баллон, заклинивший мультиклапан или подсос в вакуумной трубке MAP.",
            checkOrderRu = "1) Фильтр летучей и жидкой фазы -> 2) Вакуумная трубка и разъём МАР -> 3) Давление редуктора.",
            titleEn = "Gas pressure sensor fault (too low)",
            causesEn = "Clogged filters, empty tank, stuck multivalve or an air leak in the MAP vacuum hose.",
            checkOrderEn = "1) Vapour and liquid phase filters -> 2) MAP vacuum hose and connector -> 3) Reducer pressure."
        ),
        GasControllerFaultInfo(
            code = 1,
            titleRu = "Нестабильная температура редуктора (код 1 / 15)",
            causesRu = "Воздушная пробка в контуре ОЖ, низкий уровень антифриза, плохая врезка подогрева " +
                "или неисправность датчика NTC.",
            checkOrderRu = "1) Уровень ОЖ и развоздушивание -> 2) Разъём/сопротивление датчика редуктора -> " +
                "3) Тройники подогрева.",
            titleEn = "Unstable reducer temperature (code 1 / 15)",
            causesEn = "Air lock in the coolant circuit, low coolant level, poor heater tap or a faulty NTC sensor.",
            checkOrderEn = "1) Coolant level and bleeding -> 2) Reducer sensor connector/resistance -> 3) Heater tees."
        ),
        GasControllerFaultInfo(
            code = 2,
            titleRu = "Давление газа слишком высокое",
            causesRu = "Пропускает клапан или заклинила мембрана редуктора.",
            checkOrderRu = "1) Проверить давление на ХХ в GasPro -> 2) Заглушить и проверить рост давления (травит редуктор).",
            titleEn = "Gas pressure too high",
            causesEn = "The valve leaks or the reducer diaphragm is stuck.",
            checkOrderEn = "1) Check idle pressure in GasPro -> 2) Stop the engine and watch the pressure rise (reducer leaks)."
        ),
        GasControllerFaultInfo(
            code = 3,
            titleRu = "Ошибка датчика температуры газа",
            causesRu = "Обрыв или короткое замыкание датчика температуры в рампе форсунок / датчике давления.",
            checkOrderRu = "1) Фишка датчика PT/МАР -> 2) Проводка к газовому ЭБУ.",
            titleEn = "Gas temperature sensor fault",
            causesEn = "Open or shorted temperature sensor in the injector rail / pressure sensor.",
            checkOrderEn = "1) PT/MAP sensor connector -> 2) Wiring to the LPG ECU."
        ),
        GasControllerFaultInfo(
            code = 4,
            titleRu = "Обрыв или КЗ газовой форсунки",
            causesRu = "Окисление разъёма форсунки, обрыв жгута или сгоревшая катушка клапана.",
            checkOrderRu = "1) Измерить сопротивление катушки (обычно 2–3 Ом) -> 2) Проверить питание и разъём.",
            titleEn = "LPG injector open circuit or short",
            causesEn = "Corroded injector connector, broken harness or a burnt valve coil.",
            checkOrderEn = "1) Measure coil resistance (usually 2–3 Ohm) -> 2) Check supply and connector."
        ),
        GasControllerFaultInfo(
            code = 5,
            titleRu = "Автопереход на бензин под нагрузкой",
            causesRu = "Просадка давления газа ниже порога отсечки при разгоне.",
            checkOrderRu = "1) Фильтры ГБО -> 2) Запас производительности редуктора -> 3) Подача из баллона.",
            titleEn = "Automatic switch to petrol under load",
            causesEn = "Gas pressure drops below the cut-off threshold during acceleration.",
            checkOrderEn = "1) LPG filters -> 2) Reducer capacity margin -> 3) Supply from the tank."
        )
    )

    /**
     * A blank query returns the whole list. Otherwise a fault matches if its code equals the query
     * exactly, or if the query appears in the Russian title or Russian causes. English fields and
     * check orders are not searched. Example: "15" matches no code number, but it is found in the
     * title of code 1, "(код 1 / 15)".
     */
    fun lookupControllerFault(query: String): List<GasControllerFaultInfo> {
        // Both the query and the texts are lowercased the same way, so matching ignores case.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return controllerFaults
        return controllerFaults.filter { info ->
            info.code.toString() == q ||
                info.titleRu.lowercase().contains(q) ||
                info.causesRu.lowercase().contains(q)
        }
    }

    /**
     * Cross-checks fuel trims, gas pressure, reducer and coolant temperatures
     * and returns readable hints.
     */
    fun crossDiagnose(
        stftB1: Double?,
        ltftB1: Double?,
        stftB2: Double?,
        ltftB2: Double?,
        ectC: Double?,
        gasPressureBar: Double?,
        reducerTempC: Double?
    ): List<String> {
        val hints = mutableListOf<String>()
        // Missing bank 1 trims count as 0, so sumB1 always has a value. sumB2 is null only when
        // both bank 2 trims are null, which is how a missing second bank is detected.
        val sumB1 = (stftB1 ?: 0.0) + (ltftB1 ?: 0.0)
        val sumB2 = if (stftB2 != null || ltftB2 != null) (stftB2 ?: 0.0) + (ltftB2 ?: 0.0) else null

        // Fires only on a warm engine (ECT at least 75 °C) with the reducer between -30 and 50 °C,
        // both limits exclusive. Example: ECT 85, reducer 35 gives a hint; a reducer reading of
        // -40 gives none.
        if (reducerTempC != null && ectC != null && ectC >= 75.0 && reducerTempC < 50.0 && reducerTempC > -30.0) {
            hints += "Редуктор недогрет (${reducerTempC.toInt()} °C при ОЖ ${ectC.toInt()} °C) — " +
                "проверьте воздушную пробку, уровень ОЖ и шланги подогрева."
        }
        // Pressure must lie strictly between 0.05 and 0.95 bar. The lean note is added when either
        // bank's trim sum reaches 10. Example: 0.72 bar with STFT 6 and LTFT 5 (sum 11) gives
        // "Низкое давление газа (0.72 бар) и смесь уже бедная …".
        if (gasPressureBar != null && gasPressureBar > 0.05 && gasPressureBar < 0.95) {
            val trimNote = if (sumB1 >= 10.0 || (sumB2 ?: 0.0) >= 10.0) " и смесь уже бедная" else ""
            // Locale.US makes the number print with a decimal point, whatever the device locale.
            hints += String.format(
                Locale.US,
                "Низкое давление газа (%.2f бар)%s — проверьте фильтры ГБО, мультиклапан и редуктор.",
                gasPressureBar,
                trimNote
            )
        }
        // The banks are compared only when each bank has at least one trim reading; otherwise a
        // missing bank would look like a 0 % sum.
        if (sumB2 != null && (stftB1 != null || ltftB1 != null)) {
            val diff = abs(sumB1 - sumB2)
            // Example: bank 1 is 2 + 3 = 5 and bank 2 is 8 + 9 = 17, so diff is 12. Bank 2 has the
            // larger positive trim, so it is named as the leaner bank. The bank label is
            // interpolated before formatting, and %% prints a literal percent sign.
            if (diff >= 10.0) {
                val leanerBank = if (sumB2 > sumB1) "Блок 2 (2-4-6)" else "Блок 1 (1-3-5)"
                hints += String.format(
                    Locale.US,
                    "Разброс между блоками %.1f %% ($leanerBank беднее) — проверьте " +
                        "газовые форсунки, шланги и герметичность впуска этого ряда.",
                    diff
                )
            }
        }
        // Hints come in a fixed order: reducer, pressure, bank spread. The list is empty when no
        // check applies.
        return hints
    }

    /**
     * Accepts only "P03" followed by two characters. "P0304" gives 4, while "P0300" gives 0, which
     * is out of range and returns null.
     */
    private fun cylinderNumber(normalized: String): Int? {
        if (normalized.length != 5 || !normalized.startsWith("P03")) return null
        val tail = normalized.substring(3)
        // Only ASCII digits pass, so a tail such as "+1" is rejected before parsing.
        if (!tail.all { it in '0'..'9' }) return null
        return tail.toIntOrNull()?.takeIf { it in CYLINDER_FIRST..CYLINDER_LAST }
    }

    /**
     * hintFor tests these sets in this order. No code appears in two sets, so the order does not
     * change which hint is returned.
     */
    private val MIX_CODES = setOf("P0171", "P0172", "P0174", "P0175")
    private val O2_SLOW_CODES = setOf("P0133", "P0134", "P0153", "P0154")
    private val CATALYST_CODES = setOf("P0420", "P0430")
    private val FUEL_PRESSURE_CODES = setOf("P0087", "P0088", "P0090", "P0091")

    /**
     * Example: "p0171 lean bank 1" is uppercased, and its first five characters "P0171" are a
     * letter plus four digits, so only "P0171" is kept. "HELLO WORLD" fails that check and is
     * returned whole, and then matches no rule.
     */
    private fun canonical(code: String): String {
        val trimmed = code.trim().uppercase(Locale.US)
        // Inputs of five characters or fewer are returned unchanged, even when they are not in DTC
        // form.
        if (trimmed.length <= 5) return trimmed
        // Longer inputs keep only the leading DTC when they start with one
        val candidate = trimmed.substring(0, 5)
        return if (candidate.first() in 'A'..'Z' && candidate.drop(1).all { it in '0'..'9' }) {
            candidate
        } else {
            trimmed
        }
    }
}
