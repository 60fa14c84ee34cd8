/*
 * Applies fixed threshold rules to engine readings that have already been collected, such as fuel
 * trims, MAF airflow, lambda, O2 voltages, supply voltage and per-cylinder RPM drops, and returns
 * result objects carrying a Russian and an English verdict. The results of the trim, MAF, O2 and
 * battery checks also carry a severity of 0, 1 or 2. Each function reads only its arguments, and
 * the object keeps no state, so the functions can be called in any order and from any thread. The
 * one exception to plain rules is decodeReadinessPid01, which parses raw Mode 01 PID 0x01 bytes
 * into a MIL flag, a DTC count and eight monitor items. In every function the `when` branches are
 * checked in order, so the first matching rule sets the verdict and hides any later ones.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale

/**
 * Pure, UI-free diagnostic rules for petrol engines. Each function takes
 * already-collected measurements and returns a Result with verdicts.
 */
object PetrolDiagnostics {

    // ---------- Detection of unmetered (vacuum) air ----------

    data class VacuumLeakResult(
        val verdictRu: String,
        val detailRu: String,
        val severity: Int, // 0 ok, 1 warn, 2 fault
        val verdictEn: String = verdictRu,
        val detailEn: String = detailRu
    )

    /**
     * @param idleSumPct  Short+Long fuel trims at idle, percent
     * @param rpm2500SumPct Short+Long fuel trims at 2500 rpm, percent
     */
    fun analyzeVacuumLeak(idleSumPct: Double, rpm2500SumPct: Double): VacuumLeakResult {
        /**
         * A positive drop means the trim fell as RPM rose. For example, idle 14 and 2500 rpm +5
         * give a drop of 9, so branch A fires. Idle 12 and 2500 rpm +9 give a drop of 3, so branch
         * B fires instead. Because A and B are tested before C, idle 12 with 2500 rpm at -11 (drop
         * 23) is reported as unmetered air, not as a rich mixture.
         */
        val drop = idleSumPct - rpm2500SumPct
        return when {
            // A) Classic unmetered air: large positive trim at idle that drops
            //    noticeably once airflow rises.
            idleSumPct >= 10.0 && drop >= 6.0 -> VacuumLeakResult(
                verdictRu = "Вероятен подсос воздуха во впуске",
                detailRu = ("На ХХ коррекция %+.1f %%, на 2500 об/мин падает до %+.1f %% — типичная " +
                    "картина неучтённого воздуха (шланг ВУТ/ВКГ, прокладка впуска, кольцо форсунки).").format(
                        Locale.US, idleSumPct, rpm2500SumPct),
                severity = 2,
                verdictEn = "Unmetered air likely at the intake",
                detailEn = "Idle trim %+.1f %%, at 2500 rpm it drops to %+.1f %% — a classic sign of unmetered air (brake booster/PCV hose, intake gasket, injector O-ring).".format(
                    Locale.US, idleSumPct, rpm2500SumPct)
            )
            // B) Strongly positive at either point without the drop of A → suspect fuel side, not air.
            idleSumPct >= 10.0 || rpm2500SumPct >= 10.0 -> VacuumLeakResult(
                verdictRu = "Бедная смесь во всех режимах",
                detailRu = ("На ХХ %+.1f %% и на 2500 об/мин %+.1f %% — проверьте давление бензонасоса, " +
                    "топливный фильтр, форсунки или загрязнение MAF.").format(Locale.US, idleSumPct, rpm2500SumPct),
                severity = 2,
                verdictEn = "Lean mixture in all modes",
                detailEn = "Idle %+.1f %% and 2500 rpm %+.1f %% — check fuel pump pressure, fuel filter, injectors or a dirty MAF.".format(
                    Locale.US, idleSumPct, rpm2500SumPct)
            )
            // C) Negative trims → ECU is satisfied with too much fuel.
            idleSumPct <= -10.0 || rpm2500SumPct <= -10.0 -> VacuumLeakResult(
                verdictRu = "Богатая смесь",
                detailRu = ("ХХ %+.1f %%, 2500 об/мин %+.1f %% — проверьте текущие форсунки, регулятор " +
                    "давления топлива, MAF или лямбда-зонд.").format(Locale.US, idleSumPct, rpm2500SumPct),
                severity = 1,
                verdictEn = "Rich mixture",
                detailEn = "Idle %+.1f %%, 2500 rpm %+.1f %% — check leaking injectors, the fuel pressure regulator, MAF or the O2 sensor.".format(
                    Locale.US, idleSumPct, rpm2500SumPct)
            )
            else -> VacuumLeakResult(
                verdictRu = "Коррекции в норме (подсос не выявлен)",
                detailRu = ("ХХ %+.1f %%, 2500 об/мин %+.1f %% — герметичность впуска и топливоподача " +
                    "в пределах нормы.").format(Locale.US, idleSumPct, rpm2500SumPct),
                severity = 0,
                verdictEn = "Trims are normal (no air leak detected)",
                detailEn = "Idle %+.1f %%, 2500 rpm %+.1f %% — intake sealing and fuel delivery are within spec.".format(
                    Locale.US, idleSumPct, rpm2500SumPct)
            )
        }
    }

    // ---------- MAF check (rule-of-thumb by engine capacity) ----------

    data class MafCheckResult(
        val verdictRu: String,
        val expectedRangeRu: String,
        val severity: Int, // 0 ok, 1 warn, 2 fault
        val verdictEn: String = verdictRu,
        val expectedRangeEn: String = expectedRangeRu
    )

    /**
     * @param mafGs        measured MAF airflow, g/s
     * @param rpm          engine RPM at time of measurement
     * @param displacementL engine displacement in litres (used for norm scaling)
     */
    fun analyzeMaf(mafGs: Double, rpm: Int, displacementL: Double): MafCheckResult {
        /**
         * Clamps the displacement before any range lookup, and the clamped value is also the one
         * printed. For example, 0.6 L becomes 0.8 and 8.0 L becomes 6.5.
         */
        val liters = displacementL.coerceIn(0.8, 6.5)
        return when {
            // Both RPM windows are inclusive. For example, 550 and 950 count as idle, 2100 and
            // 2900 count as the 2500 rpm check, and 1500 or 3000 fall to the else branch with
            // severity 0.
            rpm in 550..950 -> {
                // Only start and endInclusive of the returned range are used, both as comparison
                // bounds and in the text.
                val range = VehicleLimits.mafIdleRange(liters)
                val rangeStr = "%.1f–%.1f г/с (ХХ %.1f л)".format(Locale.US, range.start, range.endInclusive, liters)
                val rangeStrEn = "%.1f–%.1f g/s (idle %.1f L)".format(Locale.US, range.start, range.endInclusive, liters)
                when {
                    // Readings exactly on a bound count as normal, because only strict less-than
                    // and greater-than are tested.
                    mafGs < range.start -> MafCheckResult(
                        "Заниженный расход MAF на ХХ", rangeStr, 1,
                        "MAF reads low at idle", rangeStrEn)
                    mafGs > range.endInclusive -> MafCheckResult(
                        "Завышенный расход MAF на ХХ (или нагрузка А/С)", rangeStr, 1,
                        "MAF reads high at idle (or A/C load)", rangeStrEn)
                    else -> MafCheckResult("MAF на ХХ в норме", rangeStr, 0,
                        "MAF at idle is normal", rangeStrEn)
                }
            }
            // In this window a low reading is graded 2 (fault), while a high reading stays at 1
            // (warn). At idle, both directions are graded 1.
            rpm in 2100..2900 -> {
                val range = VehicleLimits.maf2500Range(liters)
                val rangeStr = "%.1f–%.1f г/с (2500 об/мин)".format(Locale.US, range.start, range.endInclusive)
                val rangeStrEn = "%.1f–%.1f g/s (2500 rpm)".format(Locale.US, range.start, range.endInclusive)
                when {
                    mafGs < range.start -> MafCheckResult(
                        "MAF занижает при 2500 об/мин (может беднить смесь)", rangeStr, 2,
                        "MAF reads low at 2500 rpm (may lean the mixture)", rangeStrEn)
                    mafGs > range.endInclusive -> MafCheckResult(
                        "MAF завышает при 2500 об/мин", rangeStr, 1,
                        "MAF reads high at 2500 rpm", rangeStrEn)
                    else -> MafCheckResult("MAF при 2500 об/мин в норме", rangeStr, 0,
                        "MAF at 2500 rpm is normal", rangeStrEn)
                }
            }
            else -> {
                // Outside both windows no verdict is reached, and only an idle hint is printed
                // from the clamped litres. For 2.0 L it reads 1.7–3.3.
                val detailRu = "Норма ХХ ≈ %.1f–%.1f г/с".format(Locale.US, 0.85 * liters, 1.65 * liters)
                val detailEn = "Idle norm ≈ %.1f–%.1f g/s".format(Locale.US, 0.85 * liters, 1.65 * liters)
                MafCheckResult(
                    "Для точной оценки держите ХХ (650–800) или 2500 об/мин",
                    detailRu, 0,
                    "For an accurate check hold idle (650–800) or 2500 rpm",
                    detailEn
                )
            }
        }
    }

    // ---------- Oxygen sensors + catalyst (simplified) ----------

    data class O2CatalystResult(
        val verdictRu: String,
        val detailRu: String,
        val severity: Int, // 0 ok, 1 warn, 2 fault
        val verdictEn: String = verdictRu,
        val detailEn: String = detailRu
    )

    /**
     * @param lambdaB1     first-catalyst (upstream) equivalence ratio; null if unsupported
     * @param lambdaB2     upstream second bank, or null for single-bank engines
     * @param o2s2B1V      downstream O2 voltage (post-catalyst), volts; null if unsupported
     * @param o2s2B2V      downstream O2 voltage, second bank
     */
    fun analyzeO2AndCatalyst(
        lambdaB1: Double?, lambdaB2: Double?,
        o2s2B1V: Double?, o2s2B2V: Double?
    ): O2CatalystResult {
        /**
         * Returns early only when both bank-1 inputs are null. Bank-2 values on their own never
         * count as data. If only one bank-1 value is present, analysis continues with it.
         */
        if (lambdaB1 == null && o2s2B1V == null) {
            return O2CatalystResult(
                "Нет данных датчиков кислорода",
                "Подключитесь к ЭБУ.",
                0,
                "No oxygen sensor data",
                "Connect to the ECU."
            )
        }

        /**
         * listOfNotNull drops missing sensors, so any() over an empty list is false. A missing
         * bank can never trigger a lean, rich or catalyst verdict.
         */
        val allLambdas = listOfNotNull(lambdaB1, lambdaB2)
        val allS2 = listOfNotNull(o2s2B1V, o2s2B2V)
        /**
         * The limits are strict. For example, λ = 1.08 is not lean and λ = 0.92 is not rich, while
         * 1.09 and 0.91 are.
         */
        val upstreamLean = allLambdas.any { it > 1.08 }
        val upstreamRich = allLambdas.any { it < 0.92 }
        /**
         * A downstream voltage is flagged only outside the 0.15–0.92 V band. For example, 0.10 V
         * or 0.95 V is flagged, but 0.15 V and 0.92 V are not.
         */
        val badCatalyst = allS2.any { it < 0.15 || it > 0.92 }

        /**
         * Priority is lean, then rich, then catalyst. Bank values of 1.10 and 0.90 therefore
         * report only the lean verdict, and a bad catalyst is mentioned only when both upstream
         * readings are in band.
         */
        return when {
            upstreamLean -> O2CatalystResult(
                "ДК1 показывает бедную смесь (λ > 1.08)",
                "Фактическая смесь беднее стехиометрии — проверьте подачу топлива/газа " +
                    "или подсос.",
                2,
                "Upstream O2 shows a lean mixture (λ > 1.08)",
                "Actual mixture is leaner than stoichiometric — check fuel/LPG delivery or an air leak."
            )
            upstreamRich -> O2CatalystResult(
                "ДК1 показывает богатую смесь (λ < 0.92)",
                "Фактическая смесь богаче стехиометрии — возможен перелив форсунок.",
                1,
                "Upstream O2 shows a rich mixture (λ < 0.92)",
                "Actual mixture is richer than stoichiometric — injectors may be over-fuelling."
            )
            // This branch is reached only when all upstream lambdas are within 0.92–1.08 or
            // absent.
            badCatalyst -> O2CatalystResult(
                "Выход ДК2 (за катализатором) у края диапазона",
                "Убедитесь, что катализатор прогрет (> 3 мин работы), и проверьте размах ДК2 " +
                    "(P0420/P0430).",
                1,
                "Downstream O2 sits at the edge of its range",
                "Make sure the catalyst is warm (> 3 min running) and check the downstream O2 swing (P0420/P0430)."
            )
            else -> O2CatalystResult(
                "ДК1 и ДК2 в рабочем диапазоне",
                "Лямбда у 1.00, вторые датчики в пределах прогретого катализатора (0.40–0.85 В).",
                0,
                "Upstream and downstream O2 are in range",
                "Lambda is near 1.00, downstream sensors within a warm catalyst (0.40–0.85 V)."
            )
        }
    }

    // ---------- Battery & alternator health ----------

    data class BatteryHealthResult(
        val verdictRu: String,
        val detailRu: String,
        val severity: Int, // 0 ok, 1 warn, 2 fault
        val verdictEn: String = verdictRu,
        val detailEn: String = detailRu
    )

    /**
     * @param currentV      latest control module voltage sample, volts
     * @param minV          min observed over the session, volts
     * @param maxV          max observed over the session, volts
     * @param engineRunning true if the engine was running during the sample
     */
    fun analyzeBattery(currentV: Double, minV: Double, maxV: Double, engineRunning: Boolean): BatteryHealthResult {
        /**
         * A current reading of 0.5 V or less returns immediately as no data, and minV and maxV are
         * ignored. Everything below assumes currentV is a real reading.
         */
        if (currentV <= 0.5) {
            return BatteryHealthResult(
                "Нет данных напряжения",
                "Подключите адаптер ELM327.",
                0,
                "No voltage data",
                "Connect the ELM327 adapter."
            )
        }
        /**
         * The dip note is added only when the session minimum lies within 5.0–9.6 V inclusive. A
         * minimum of 4.9 V or 9.7 V adds nothing. The Russian and English notes share the same
         * condition, so both are either empty or filled together.
         */
        val sessionDipNoteRu = if (minV in 5.0..9.6) {
            " Зафиксирована просадка до %.1f В (проверьте АКБ/стартер).".format(Locale.US, minV)
        } else ""
        val sessionDipNoteEn = if (minV in 5.0..9.6) {
            " A dip down to %.1f V was recorded (check battery/starter).".format(Locale.US, minV)
        } else ""
        /**
         * Different thresholds apply depending on engineRunning, so the caller's flag decides
         * whether the alternator or the resting battery is judged.
         */
        return if (engineRunning) {
            when {
                // With the engine running, 13.39 V is undercharge, 13.4–14.8 V inclusive is
                // normal, and 14.81 V is overcharge. Both out-of-band cases are severity 2
                // whatever the dip note says.
                currentV < 13.4 -> BatteryHealthResult(
                    "Недозаряд генератора (%.2f В)".format(Locale.US, currentV),
                    "На заведённом ДВС норма 13.6–14.6 В. Проверьте ремень, щётки генератора и клеммы АКБ." +
                        sessionDipNoteRu,
                    2,
                    "Alternator undercharge (%.2f V)".format(Locale.US, currentV),
                    "With the engine running the norm is 13.6–14.6 V. Check the belt, alternator brushes and battery terminals." +
                        sessionDipNoteEn
                )
                // The over-voltage test is reached only when currentV is at least 13.4, so it
                // cannot overlap the undercharge branch.
                currentV > 14.8 -> BatteryHealthResult(
                    "Повышенное напряжение зарядки (%.2f В)".format(Locale.US, currentV),
                    "Возможна неисправность реле-регулятора генератора." + sessionDipNoteRu,
                    2,
                    "Charging voltage too high (%.2f V)".format(Locale.US, currentV),
                    "The alternator voltage regulator may be faulty." + sessionDipNoteEn
                )
                else -> BatteryHealthResult(
                    "Зарядка в норме (%.2f В)".format(Locale.US, currentV),
                    "Диапазон сессии: %.2f–%.2f В.".format(Locale.US, minV, maxV) + sessionDipNoteRu,
                    if (sessionDipNoteRu.isEmpty()) 0 else 1,
                    "Charging is normal (%.2f V)".format(Locale.US, currentV),
                    "Session range: %.2f–%.2f V.".format(Locale.US, minV, maxV) + sessionDipNoteEn
                )
            }
        } else {
            // With the engine off, the only test is the 12.1 V limit. For example, 12.0 V gives
            // severity 1 and 12.1 V counts as normal. There is no upper limit in this mode.
            when {
                currentV < 12.1 -> BatteryHealthResult(
                    "АКБ разряжена (%.2f В на заглушенном ДВС)".format(Locale.US, currentV),
                    "При зажигании без генератора < 12.1 В указывает на слабый заряд или износ АКБ." +
                        sessionDipNoteRu,
                    1,
                    "Battery discharged (%.2f V with the engine off)".format(Locale.US, currentV),
                    "With ignition on and no alternator, less than 12.1 V means a low charge or a worn battery." +
                        sessionDipNoteEn
                )
                else -> BatteryHealthResult(
                    "Напряжение АКБ в норме (%.2f В, ДВС не заведён)".format(Locale.US, currentV),
                    "Запустите двигатель для проверки генератора." + sessionDipNoteRu,
                    0,
                    "Battery voltage is normal (%.2f V, engine off)".format(Locale.US, currentV),
                    "Start the engine to check the alternator." + sessionDipNoteEn
                )
            }
        }
    }

    // ---------- Mode 01 PID 0x01 — readiness monitors + DTC count ----------

    /**
     * Decoded Mode-01 PID 0x01 status.
     */
    data class ReadinessStatus(
        val milOn: Boolean,
        val dtcCount: Int,
        val monitors: List<ReadinessMonitorItem>,
        val rawHex: String = ""
    )

    /**
     * One decoded monitor. supported and ready come from separate bits, so an unsupported monitor
     * can still show ready = true when its not-ready bit is clear.
     */
    data class ReadinessMonitorItem(
        val nameRu: String,
        val supported: Boolean,
        val ready: Boolean,
        val nameEn: String = nameRu
    )

    /**
     * Decodes a Mode 01 PID 0x01 response. Expected raw bytes after the
     * `41 01` echo are: byte A, byte B, byte C, byte D.
     *
     * Byte A — bit 7 = MIL (Malfunction Indicator Lamp / "Check Engine"),
     *          bits 6..0 = number of confirmed DTCs (0..127).
     * Byte B — three "basic" monitors: bit 0 misfire, bit 1 fuel system,
     *          bit 2 components; bits 4..6 set means the monitor is not ready.
     * Byte C — Spark-ignition supported bitmap (0x01..0x80).
     * Byte D — Not-ready bitmap: bit set means the monitor is not ready.
     *
     * Returns null if [payload] is shorter than 6 bytes or does not start with `41 01`.
     */
    fun decodeReadinessPid01(payload: ByteArray, rawHex: String = ""): ReadinessStatus? {
        /**
         * Needs the two echo bytes plus bytes A to D. Any bytes after index 5 are ignored.
         */
        if (payload.size < 6) return null
        /**
         * Kotlin bytes are signed, so each byte is masked with 0xFF before comparing. Infix `and`
         * binds tighter than `!=`, so this reads as (byte and 0xFF) != 0x41.
         */
        if (payload[0].toInt() and 0xFF != 0x41 || payload[1].toInt() and 0xFF != 0x01) return null

        /**
         * Masking turns, for example, the byte -125 into 131 (0x83), so the bit tests below work
         * on 0..255.
         */
        val a = payload[2].toInt() and 0xFF
        val b = payload[3].toInt() and 0xFF
        val c = payload[4].toInt() and 0xFF
        val d = payload[5].toInt() and 0xFF

        /**
         * For example, A = 0x83 gives MIL on and dtcCount 3. A = 0x05 gives MIL off and 5 codes.
         */
        val milOn = (a and 0x80) != 0
        val dtcCount = a and 0x7F

        /**
         * Byte B pairs each supported bit 0x01/0x02/0x04 with the not-ready bit 0x10/0x20/0x40.
         * Bytes C and D share a bit position per monitor. Of C and D, only bits 0x01, 0x04, 0x20,
         * 0x40 and 0x80 are read, so the list always has eight items in this fixed order.
         */
        val monitors = listOf(
            ReadinessMonitorItem(
                nameRu = "Пропуски зажигания (Misfire)",
                supported = b and 0x01 != 0,
                ready = b and 0x10 == 0,
                nameEn = "Misfire"
            ),
            ReadinessMonitorItem(
                nameRu = "Топливная система (Fuel)",
                supported = b and 0x02 != 0,
                ready = b and 0x20 == 0,
                nameEn = "Fuel system"
            ),
            ReadinessMonitorItem(
                nameRu = "Компоненты (CCM)",
                supported = b and 0x04 != 0,
                ready = b and 0x40 == 0,
                nameEn = "Components (CCM)"
            ),
            ReadinessMonitorItem(
                nameRu = "Катализатор (Catalyst)",
                supported = c and 0x01 != 0,
                ready = d and 0x01 == 0,
                nameEn = "Catalyst"
            ),
            ReadinessMonitorItem(
                nameRu = "Система EVAP (пары топлива)",
                supported = c and 0x04 != 0,
                ready = d and 0x04 == 0,
                nameEn = "EVAP system"
            ),
            ReadinessMonitorItem(
                nameRu = "Датчики кислорода (O2 Sensor)",
                supported = c and 0x20 != 0,
                ready = d and 0x20 == 0,
                nameEn = "O2 sensors"
            ),
            ReadinessMonitorItem(
                nameRu = "Подогрев ДК (O2 Heater)",
                supported = c and 0x40 != 0,
                ready = d and 0x40 == 0,
                nameEn = "O2 heater"
            ),
            ReadinessMonitorItem(
                nameRu = "EGR / Фазовращатели VVT",
                supported = c and 0x80 != 0,
                ready = d and 0x80 == 0,
                nameEn = "EGR / VVT"
            )
        )
        /**
         * rawHex is passed through unchanged and is never checked against payload.
         */
        return ReadinessStatus(milOn, dtcCount, monitors, rawHex)
    }

    // ---------- Automatic power-balance conclusion ----------

    /** Per-cylinder cutout item used by [evaluatePowerBalance]. */
    data class CylinderDropItem(
        val cylinder: Int,
        val baselineRpm: Int,
        val cutoutRpm: Int,
        val dropRpm: Int
    )

    /**
     * Synthesized verdict for the auto-test. [weakestCylinder] is non-null
     * when one cylinder's RPM drop clearly stands out (average drop of at
     * least 30 rpm, its drop is < 60 % of the average AND at least 25 rpm below it).
     */
    data class AutoPowerBalanceResult(
        val items: List<CylinderDropItem>,
        val weakestCylinder: Int?,
        val verdictRu: String,
        val verdictEn: String = verdictRu
    )

    /**
     * Flags at most one cylinder, the one with the smallest RPM drop, and only when three
     * conditions all hold. For a flag the weakest drop must be under 60 % of the average, at least
     * 25 rpm below it, and the average itself at least 30 rpm.
     */
    fun evaluatePowerBalance(items: List<CylinderDropItem>): AutoPowerBalanceResult {
        /**
         * Returns before average() and minBy are called. minBy throws on an empty list, and
         * average() of nothing would be NaN.
         */
        if (items.isEmpty()) {
            return AutoPowerBalanceResult(
                items = emptyList(),
                weakestCylinder = null,
                verdictRu = "Замер не выполнен.",
                verdictEn = "Test not performed."
            )
        }
        /**
         * Worked example: drops 120, 110, 115 and 40 give an average of 96.25. 40 is under 57.75
         * and 56.25 below the average, so that cylinder is flagged. Drops 20, 18 and 5 average
         * 14.3, which is below 30, so nothing is flagged.
         */
        val avgDrop = items.map { it.dropRpm }.average()
        /**
         * On a tie for the smallest drop, minBy keeps the first such item in list order, so the
         * earlier cylinder is the one reported.
         */
        val weakest = items.minBy { it.dropRpm }
        // Flag a cylinder if its drop is < 60 % of the average AND >= 25 rpm below it.
        val significantlyWeakest = weakest.dropRpm < 0.6 * avgDrop && (avgDrop - weakest.dropRpm) >= 25.0
        /**
         * The 30 rpm floor on the average prevents flagging when every drop is tiny and the ratios
         * are unreliable.
         */
        val weakCyl = if (significantlyWeakest && avgDrop >= 30.0) weakest.cylinder else null

        /**
         * When no cylinder is flagged, the text still names the smallest drop and its cylinder, so
         * the message always mentions one cylinder whenever items exist.
         */
        val verdictRu = if (weakCyl != null) {
            "Слабый вклад цилиндра №$weakCyl " +
                "(просадка ${weakest.dropRpm} об/м при среднем ${"%.0f".format(Locale.US, avgDrop)} об/м) — " +
                "проверьте свечу, катушку, форсунку и компрессию."
        } else {
            "Баланс цилиндров ровный: средняя просадка ${"%.0f".format(Locale.US, avgDrop)} об/м " +
                "(мин. ${weakest.dropRpm} об/м на цил. №${weakest.cylinder})."
        }
        val verdictEn = if (weakCyl != null) {
            "Cylinder #$weakCyl contributes weakly (drop ${weakest.dropRpm} rpm vs average ${"%.0f".format(Locale.US, avgDrop)} rpm) — check plug, coil, injector and compression."
        } else {
            "Cylinder balance is even: average drop ${"%.0f".format(Locale.US, avgDrop)} rpm (min ${weakest.dropRpm} rpm on cylinder #${weakest.cylinder})."
        }
        /**
         * The input list is returned as given, and weakestCylinder is null unless every flag
         * condition held.
         */
        return AutoPowerBalanceResult(items, weakCyl, verdictRu, verdictEn)
    }
}
