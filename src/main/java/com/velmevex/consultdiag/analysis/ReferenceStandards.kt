/*
 * Builds reference ranges for ten live engine and CVT parameters, chosen by engine code and test
 * mode. It compares live readings against those ranges and against a user-saved baseline for the
 * same mode, and stores baselines in a tab-separated file. normsForEngine yields the SpecRange
 * list. compare joins it with a caller's live map and an optional UserBaseline, keyed by the same
 * strings ("rpm", "maf", "inj_ms" and so on). Those key strings must match in all three places, or
 * a value silently reads as missing. saveBaseline reads the file through loadBaselines, replaces
 * the row for the saved mode and rewrites the whole file.
 */
package com.velmevex.consultdiag.analysis

import java.io.File

/**
 * Эталонные показатели VQ35DE и VQ25DE
 * с поддержкой сохранения опорных режимов пользователя.
 */
object ReferenceStandards {

    /**
     * The constant name is the token written to the file and read back with valueOf, so renaming a
     * constant makes its saved rows unreadable; the ordinal sets the row order in the file.
     */
    enum class BaselineMode(val titleRu: String) {
        PETROL_IDLE("Бензин — ХХ (P/N, прогрет)"),
        GAS_IDLE("Газ — ХХ (P/N, прогрет)"),
        DRIVE_STOP("Селектор D (стоя на тормозе)"),
        RPM_2500("2500 об/мин (без нагрузки)")
    }

    /**
     * Bounds are inclusive: compare reports a value exactly equal to min or max as OK.
     */
    data class SpecRange(
        val key: String,
        val titleRu: String,
        val unit: String,
        val min: Double,
        val max: Double,
        val noteRu: String = ""
    )

    /**
     * Any field may be null when it was not captured; null is stored as an empty column and reads
     * back as null.
     */
    data class UserBaseline(
        val mode: BaselineMode,
        val updatedAt: Long,
        val rpm: Double? = null,
        val mafGs: Double? = null,
        val injMs: Double? = null,
        val ignDeg: Double? = null,
        val ltftB1: Double? = null,
        val ltftB2: Double? = null,
        val cvtSecMpa: Double? = null,
        val cvtPriMpa: Double? = null,
        val cvtTempC: Double? = null,
        val batteryV: Double? = null
    )

    /**
     * deltaFromUser is live minus the user reference, so a positive number means the reading is
     * above the saved baseline.
     */
    data class ComparedMetric(
        val key: String,
        val titleRu: String,
        val unit: String,
        val liveValue: Double?,
        val normMin: Double,
        val normMax: Double,
        val userRefValue: Double?,
        val state: EvalState,
        val deltaFromUser: Double?
    )

    /**
     * UNKNOWN marks a live value that is absent, NaN or infinite.
     */
    enum class EvalState { OK, LOW, HIGH, UNKNOWN }

    private const val FILE_NAME = "reference_baselines.tsv"

    /**
     * Any code containing "35" is treated as 3.5 L and everything else as 2.5 L; for example
     * "VQ25DE" gives 2.5 and "vq35de" gives 3.5.
     */
    fun normsForEngine(engineCode: String, mode: BaselineMode = BaselineMode.PETROL_IDLE): List<SpecRange> {
        val isVq35 = engineCode.contains("35", ignoreCase = true)
        val displacementL = if (isVq35) 3.5 else 2.5
        // MAF bounds come from VehicleLimits as closed ranges for the displacement, read through
        // start and endInclusive.
        val mafIdle = VehicleLimits.mafIdleRange(displacementL)
        val maf2500 = VehicleLimits.maf2500Range(displacementL)
        // PETROL_IDLE and GAS_IDLE set neither flag, so both receive identical ranges.
        val isRpmRef = mode == BaselineMode.RPM_2500
        val isDrive = mode == BaselineMode.DRIVE_STOP

        // The list order is the order of compare's output. For rpm, RPM_2500 gives 2400–2600,
        // DRIVE_STOP gives 580–750 and both idle modes give 600–710.
        return listOf(
            SpecRange(
                key = "rpm",
                titleRu = "Обороты ДВС",
                unit = "об/м",
                min = if (isRpmRef) 2400.0 else if (isDrive) 580.0 else 600.0,
                max = if (isRpmRef) 2600.0 else if (isDrive) 750.0 else 710.0,
                noteRu = if (isVq35) "VQ35DE ESM: 650 ± 50" else "VQ25DE ESM: 650–700"
            ),
            SpecRange(
                key = "maf",
                titleRu = "ДМРВ (MAF)",
                unit = "г/с",
                min = if (isRpmRef) maf2500.start else mafIdle.start,
                max = if (isRpmRef) maf2500.endInclusive else mafIdle.endInclusive,
                noteRu = if (isRpmRef) {
                    "Hitachi: %.1f–%.1f г/с на 2500 об/мин"
                        .format(java.util.Locale.US, maf2500.start, maf2500.endInclusive)
                } else {
                    "Hitachi: %.1f–%.1f г/с на ХХ"
                        .format(java.util.Locale.US, mafIdle.start, mafIdle.endInclusive)
                }
            ),
            SpecRange(
                key = "inj_ms",
                titleRu = "Время впрыска",
                unit = "мс",
                min = if (isVq35) 2.0 else 2.1,
                max = if (isDrive) 3.4 else if (isVq35) 2.6 else 2.8,
                noteRu = "ESM INJ PULSE на прогретом ХХ"
            ),
            SpecRange(
                key = "ign",
                titleRu = "УОЗ (зажигание)",
                unit = "°",
                min = if (isRpmRef) 22.0 else 9.0,
                max = if (isRpmRef) 42.0 else 16.0,
                noteRu = "ESM IGN TIMING (BTDC)"
            ),
            SpecRange(
                key = "ltft_b1",
                titleRu = "Коррекция LTFT B1",
                unit = "%",
                min = -5.0,
                max = 5.0,
                noteRu = "Допуск до ±10 % до ошибки"
            ),
            SpecRange(
                key = "ltft_b2",
                titleRu = "Коррекция LTFT B2",
                unit = "%",
                min = -5.0,
                max = 5.0,
                noteRu = "Разница B1/B2 не более 5–10 %"
            ),
            SpecRange(
                key = "cvt_sec",
                titleRu = "CVT Втор. давление (SEC)",
                unit = "МПа",
                min = 0.5,
                max = if (isRpmRef || isDrive) 2.2 else 1.5,
                noteRu = "ESM ХХ: 0.5–1.5 МПа (под нагрузкой до 5–6 МПа)"
            ),
            SpecRange(
                key = "cvt_pri",
                titleRu = "CVT Перв. давление (PRI)",
                unit = "МПа",
                min = 0.5,
                max = if (isRpmRef || isDrive) 2.5 else 1.5,
                noteRu = "Должно расти синхронно с SEC"
            ),
            SpecRange(
                key = "cvt_temp",
                titleRu = "Температура CVTF",
                unit = "°C",
                min = 50.0,
                max = VehicleLimits.CVT_TEMP_NORMAL_MAX,
                noteRu = "Рабочая 50–90 °C; " + "%.0f °C — горячо, ≥%.0f °C — перегрев".format(VehicleLimits.CVT_TEMP_HOT, VehicleLimits.CVT_TEMP_OVERHEAT)
            ),
            SpecRange(
                key = "battery",
                titleRu = "Бортсеть (зарядка)",
                unit = "В",
                min = 13.5,
                max = 14.5,
                noteRu = "На заглушенном авто >12.2 В"
            )
        )
    }

    /**
     * Returns one metric per spec in norms order; entries in liveMap whose key has no spec are
     * ignored.
     */
    fun compare(
        norms: List<SpecRange>,
        liveMap: Map<String, Double>,
        userBaseline: UserBaseline?
    ): List<ComparedMetric> {
        // With no baseline the map is empty, so every userRef and every delta is null.
        val userMap = userBaseline?.let {
            mapOf(
                "rpm" to it.rpm,
                "maf" to it.mafGs,
                "inj_ms" to it.injMs,
                "ign" to it.ignDeg,
                "ltft_b1" to it.ltftB1,
                "ltft_b2" to it.ltftB2,
                "cvt_sec" to it.cvtSecMpa,
                "cvt_pri" to it.cvtPriMpa,
                "cvt_temp" to it.cvtTempC,
                "battery" to it.batteryV
            )
        } ?: emptyMap()

        return norms.map { spec ->
            val live = liveMap[spec.key]
            val userRef = userMap[spec.key]
            val state = when {
                // The non-finite check must come first: NaN fails both the < and > comparisons and
                // would otherwise fall through to OK.
                live == null || live.isInfinite() || live.isNaN() -> EvalState.UNKNOWN
                live < spec.min -> EvalState.LOW
                live > spec.max -> EvalState.HIGH
                else -> EvalState.OK
            }
            // A delta needs both values finite; for example, live 680 against a saved 650 gives
            // +30.
            val delta = if (live != null && userRef != null && !live.isInfinite() && !live.isNaN() && !userRef.isInfinite() && !userRef.isNaN()) {
                live - userRef
            } else {
                null
            }
            ComparedMetric(
                key = spec.key,
                titleRu = spec.titleRu,
                unit = spec.unit,
                liveValue = live,
                normMin = spec.min,
                normMax = spec.max,
                userRefValue = userRef,
                state = state,
                deltaFromUser = delta
            )
        }
    }

    /**
     * Keeps at most one baseline per mode: the new baseline replaces any stored one with the same
     * mode. The method rewrites the entire file and returns exactly the rows it wrote.
     */
    fun saveBaseline(logsDir: File, baseline: UserBaseline): List<UserBaseline> {
        logsDir.mkdirs()
        // Lines that loadBaselines cannot parse are not carried over, so they disappear on the
        // next save.
        val existing = loadBaselines(logsDir).filterNot { it.mode == baseline.mode } + baseline
        val sorted = existing.sortedBy { it.mode.ordinal }
        val file = File(logsDir, FILE_NAME)
        // Одна строка на режим, поля разделены табуляцией
        val sb = StringBuilder()
        // Column positions must match the indices read in loadBaselines: 0 is the mode name, 1 is
        // updatedAt, and 2 to 11 are the values in field order.
        sorted.forEach { b ->
            sb.appendLine(
                listOf(
                    b.mode.name,
                    b.updatedAt.toString(),
                    b.rpm?.toString() ?: "",
                    b.mafGs?.toString() ?: "",
                    b.injMs?.toString() ?: "",
                    b.ignDeg?.toString() ?: "",
                    b.ltftB1?.toString() ?: "",
                    b.ltftB2?.toString() ?: "",
                    b.cvtSecMpa?.toString() ?: "",
                    b.cvtPriMpa?.toString() ?: "",
                    b.cvtTempC?.toString() ?: "",
                    b.batteryV?.toString() ?: ""
                ).joinToString("\t")
            )
        }
        // Overwrites rather than appends; writeText encodes as UTF-8 by default.
        file.writeText(sb.toString())
        return sorted
    }

    /**
     * Returns an empty list when the file is absent. Rows repeating a mode are all returned, since
     * no deduplication happens here.
     */
    fun loadBaselines(logsDir: File): List<UserBaseline> {
        val file = File(logsDir, FILE_NAME)
        if (!file.isFile) return emptyList()
        return buildList {
            file.useLines { lines ->
                lines.filter { it.isNotBlank() }.forEach { line ->
                    val p = line.split('\t')
                    // Kotlin's split keeps trailing empty fields, so a row whose last values are
                    // null still has 12 parts. Shorter rows are skipped, and extra columns are
                    // ignored.
                    if (p.size >= 12) {
                        // An unknown mode name skips only this line; return@forEach moves on to
                        // the next one.
                        val mode = runCatching { BaselineMode.valueOf(p[0]) }.getOrNull() ?: return@forEach
                        add(
                            UserBaseline(
                                mode = mode,
                                updatedAt = p[1].toLongOrNull() ?: 0L,
                                rpm = p[2].toDoubleOrNull(),
                                mafGs = p[3].toDoubleOrNull(),
                                injMs = p[4].toDoubleOrNull(),
                                ignDeg = p[5].toDoubleOrNull(),
                                ltftB1 = p[6].toDoubleOrNull(),
                                ltftB2 = p[7].toDoubleOrNull(),
                                cvtSecMpa = p[8].toDoubleOrNull(),
                                cvtPriMpa = p[9].toDoubleOrNull(),
                                cvtTempC = p[10].toDoubleOrNull(),
                                batteryV = p[11].toDoubleOrNull()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns "—" for null or non-finite values. Otherwise rounds by unit with a dot decimal
     * separator: 12.345 with "%" gives "12.3", 652.6 with "об/м" gives "653", and 1.234 with "МПа"
     * gives "1.23".
     */
    fun formatValue(value: Double?, unit: String): String {
        if (value == null || value.isInfinite() || value.isNaN()) return "—"
        return when (unit) {
            "%" , "°", "°C" -> "%.1f".format(java.util.Locale.US, value)
            "об/м" -> "%.0f".format(java.util.Locale.US, value)
            else -> "%.2f".format(java.util.Locale.US, value)
        }
    }
}
