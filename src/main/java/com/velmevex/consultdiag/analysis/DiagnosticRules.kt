/*
 * Turns one snapshot of transmission and engine readings into a list of findings, each with an id,
 * a severity, and Russian and English title and detail text. A single evaluate call runs every
 * rule in a fixed order, appends a finding for each rule that fires, and returns the list sorted
 * by severity, highest first. Temperature and fuel-trim thresholds come from VehicleLimits, while
 * the pressure, misfire and idle limits are written inline. No state is kept between calls, so the
 * result depends only on the arguments.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import java.util.Locale
import kotlin.math.abs

/** Deterministic rule-based diagnostics. */
object DiagnosticRules {

    /**
     * Rules are checked independently, so one snapshot can yield several findings. For example,
     * PRI 0.32 MPa at 800 rpm, speed 0 and ratio 0.5 triggers both pri_pressure_low and
     * idle_pressure. A null temperature or trim either skips the rules that need it or is read as
     * 0.0.
     */
    fun evaluate(
        cvtTempC: Double?,
        priPressMpa: Double,
        secPressMpa: Double,
        ratio: Double,
        engineRpm: Int,
        speedKmh: Int,
        ltftB1: Double?,
        ltftB2: Double?,
        misfireTotal: Int,
        cvtDtcCount: Int,
        ecmDtcCount: Int,
        fuelMode: FuelMode,
    ): List<RuleFinding> {
        // Findings are collected here in rule order; severity ordering happens only at the return.
        val out = mutableListOf<RuleFinding>()
        // Marks the engine as running at 450 rpm or more. This gates both pressure checks below.
        val running = engineRpm >= 450

        // The severity scale comes from VehicleLimits. Only 1 and 2 produce a finding; any other
        // value adds nothing.
        val cvtSev = VehicleLimits.cvtTempSeverity(cvtTempC)
        when (cvtSev) {
            // For text only, a null temperature is printed as 0. Locale.US keeps a decimal point
            // in every formatted number, whatever the device locale.
            1 -> out.add(
                RuleFinding(
                    id = "cvt_hot",
                    severity = 1,
                    title = "Вариатор горячий",
                    detail = "%.0f °C (норма до %.0f °C). Долгая нагрузка на подъёме/в пробке — следите за температурой."
                        .format(Locale.US, cvtTempC ?: 0.0, VehicleLimits.CVT_TEMP_NORMAL_MAX),
                    titleEn = "CVT is hot",
                    detailEn = "%.0f °C (normal up to %.0f °C). Long climbs or traffic jams — keep an eye on temperature."
                        .format(Locale.US, cvtTempC ?: 0.0, VehicleLimits.CVT_TEMP_NORMAL_MAX),
                ),
            )
            // Unlike the hot case, this text shows only the reading and no normal limit.
            2 -> out.add(
                RuleFinding(
                    id = "cvt_overheat",
                    severity = 2,
                    title = "Перегрев масла CVTF",
                    detail = "%.0f °C. Остановитесь, дайте вариатору остыть; проверьте уровень и радиатор CVT."
                        .format(Locale.US, cvtTempC ?: 0.0),
                    titleEn = "CVTF overheat",
                    detailEn = "%.0f °C. Stop and let the transmission cool down; check level and the CVT radiator."
                        .format(Locale.US, cvtTempC ?: 0.0),
                ),
            )
        }

        // PRI/SEC pressure sanity (only meaningful while engine runs)
        if (running && ratio > 0.2) {
            // The gap uses the absolute value, so it does not matter which side is higher. For
            // example, PRI 0.9 and SEC 1.6 give a delta of 0.7.
            val delta = abs(secPressMpa - priPressMpa)
            // The gap counts only above 0.6 MPa with the fluid warmer than 50 °C. A null
            // temperature reads as 0.0, so the rule never fires without a reading.
            if (delta > 0.6 && (cvtTempC ?: 0.0) > 50.0) {
                out.add(
                    RuleFinding(
                        id = "pri_sec_gap",
                        severity = 2,
                        title = "Большая разница PRI/SEC",
                        detail = "Δ %.2f МПа (PRI %.2f / SEC %.2f). Проверьте давление и состояние ремня."
                            .format(Locale.US, delta, priPressMpa, secPressMpa),
                        titleEn = "Large PRI/SEC difference",
                        detailEn = "Δ %.2f MPa (PRI %.2f / SEC %.2f). Check pressure and belt condition."
                            .format(Locale.US, delta, priPressMpa, secPressMpa),
                    ),
                )
            }
            // The range is inclusive at both ends. A reading of exactly 0.0 is left out, and so
            // are readings at 650 rpm or below.
            if (priPressMpa in 0.01..0.3 && engineRpm > 650) {
                out.add(
                    RuleFinding(
                        id = "pri_pressure_low",
                        severity = 2,
                        title = "Низкое первичное давление",
                        detail = "PRI %.2f МПа при %d об/мин — возможна утечка или износ насоса."
                            .format(Locale.US, priPressMpa, engineRpm),
                        titleEn = "Low primary pressure",
                        detailEn = "PRI %.2f MPa at %d rpm — possible leak or pump wear."
                            .format(Locale.US, priPressMpa, engineRpm),
                    ),
                )
            }
        }

        // LTFT — gas vs petrol
        if (ltftB1 != null) {
            // Only bank 1 decides lean or rich; bank 2 is used only in the imbalance check.
            val ltft = ltftB1
            // A severity of 0 means the trim is in range, and no mixture finding is added.
            val sev = VehicleLimits.ltftSeverity(ltft)
            if (sev > 0) {
                // A positive trim means lean. Zero or negative goes to the rich branch.
                val lean = ltft > 0
                // The first matching branch wins. Lean on GAS is therefore caught before the
                // general lean case, while rich on GAS falls through to the rich branch.
                when {
                    // Severity 2 or more picks the stronger wording. The %+.0f format prints a
                    // signed whole number, so 12.4 shows as "+12 %".
                    lean && fuelMode == FuelMode.GAS -> {
                        out.add(
                            RuleFinding(
                                id = "gas_lean",
                                severity = sev,
                                title = if (sev >= 2) "Обеднение на газу" else "Смесь на газу беднее нормы",
                                detail = if (sev >= 2)
                                    "LTFT %+.0f %%: риск подгорания клапанов. Прекратите нагрузку, проверьте редуктор и форсунки."
                                        .format(Locale.US, ltft)
                                else
                                    "LTFT %+.0f %%: проверьте давление редуктора и газовый фильтр."
                                        .format(Locale.US, ltft),
                                titleEn = if (sev >= 2) "Lean on LPG" else "LPG mixture leaner than normal",
                                detailEn = if (sev >= 2)
                                    "LTFT %+.0f %%: risk of burnt valves. Stop loading the engine, check the reducer and injectors."
                                        .format(Locale.US, ltft)
                                else
                                    "LTFT %+.0f %%: check reducer pressure and the LPG filter."
                                        .format(Locale.US, ltft),
                            ),
                        )
                    }
                    // Reached for lean trims in any fuel mode other than GAS.
                    lean -> {
                        out.add(
                            RuleFinding(
                                id = "lean",
                                severity = sev,
                                title = if (sev >= 2) "Сильное обеднение (бедная смесь)" else "Бедная смесь",
                                detail = "LTFT %+.0f %%: подсос воздуха, фильтр или давление топлива."
                                    .format(Locale.US, ltft),
                                titleEn = if (sev >= 2) "Severe lean mixture" else "Lean mixture",
                                detailEn = "LTFT %+.0f %%: unmetered air, filter or fuel pressure."
                                    .format(Locale.US, ltft),
                            ),
                        )
                    }
                    else -> {
                        // The rich wording does not depend on fuel mode.
                        out.add(
                            RuleFinding(
                                id = "rich",
                                severity = sev,
                                title = if (sev >= 2) "Сильное переобогащение" else "Богатая смесь",
                                detail = "LTFT %+.0f %%: форсунки, ДМРВ или регулятор давления."
                                    .format(Locale.US, ltft),
                                titleEn = if (sev >= 2) "Severe rich mixture" else "Rich mixture",
                                detailEn = "LTFT %+.0f %%: injectors, MAF or the pressure regulator."
                                    .format(Locale.US, ltft),
                            ),
                        )
                    }
                }
            }
        }

        // Fires only when both banks report and their absolute difference exceeds the limit. This
        // is independent of whether either bank is out of range by itself.
        if (ltftB1 != null && ltftB2 != null && abs(ltftB1 - ltftB2) > VehicleLimits.BANK_IMBALANCE) {
            out.add(
                RuleFinding(
                    id = "bank_imbalance",
                    severity = 1,
                    title = "Разбаланс блоков цилиндров",
                    detail = "Блок 1 %+.0f %%, блок 2 %+.0f %%: проверьте форсунки/подсос по стороне."
                        .format(Locale.US, ltftB1, ltftB2),
                    titleEn = "Cylinder bank imbalance",
                    detailEn = "Bank 1 %+.0f %%, bank 2 %+.0f %%: check injectors/air leaks on that side."
                        .format(Locale.US, ltftB1, ltftB2),
                ),
            )
        }

        when {
            // Ten or more misfires give severity 2. Because when stops at the first match, a count
            // of 10 yields only misfire_high and never both findings.
            misfireTotal >= 10 -> out.add(
                RuleFinding(
                    id = "misfire_high",
                    severity = 2,
                    title = "Много пропусков зажигания",
                    detail = "$misfireTotal за сессию: свечи, катушки, форсунки или подсос. На газу в первую очередь проверьте газовые форсунки.",
                    titleEn = "Many misfires",
                    detailEn = "$misfireTotal this session: plugs, coils, injectors or unmetered air. On LPG check the gas injectors first.",
                ),
            )
            // Counts from 1 to 9 give severity 1; zero or a negative count adds nothing.
            misfireTotal > 0 -> out.add(
                RuleFinding(
                    id = "misfire",
                    severity = 1,
                    title = "Есть пропуски зажигания",
                    detail = "$misfireTotal за сессию — следите за счётчиком и ошибками P030x.",
                    titleEn = "Misfires present",
                    detailEn = "$misfireTotal this session — watch the counter and P030x codes.",
                ),
            )
        }

        // Any TCM code is severity 2, whatever the number of codes.
        if (cvtDtcCount > 0) {
            out.add(
                RuleFinding(
                    id = "cvt_dtc",
                    severity = 2,
                    title = "Ошибки вариатора",
                    detail = "$cvtDtcCount кодов в TCM — расшифровка на экране «Ошибки (DTC)».",
                    titleEn = "CVT fault codes",
                    detailEn = "$cvtDtcCount codes in the TCM — see the Faults (DTC) screen.",
                ),
            )
        }

        // ECM codes are severity 1, one level below transmission codes.
        if (ecmDtcCount > 0) {
            out.add(
                RuleFinding(
                    id = "ecm_dtc",
                    severity = 1,
                    title = "Ошибки двигателя",
                    detail = "$ecmDtcCount кодов в ECM.",
                    titleEn = "Engine fault codes",
                    detailEn = "$ecmDtcCount codes in the ECM.",
                ),
            )
        }

        // Idle pressure below the usual standstill level
        if (speedKmh == 0 && engineRpm > 700 && ratio > 0.2 && priPressMpa > 0 && priPressMpa < 0.35) {
            // Requires a standstill above 700 rpm with PRI strictly between 0 and 0.35 MPa. This
            // overlaps the pri_pressure_low range, so at or below 0.3 MPa both findings appear.
            out.add(
                RuleFinding(
                    id = "idle_pressure",
                    severity = 1,
                    title = "Давление на ХХ ниже обычного",
                    detail = "На стоянке PRI ниже 0.35 МПа — сравните с эталоном исправного J32.",
                    titleEn = "Idle pressure below usual",
                    detailEn = "At standstill PRI is below 0.35 MPa — compare with a healthy J32 baseline.",
                ),
            )
        }

        // Highest severity comes first. The sort is stable, so findings of equal severity keep the
        // order in which the rules added them.
        return out.sortedByDescending { it.severity }
    }
}
