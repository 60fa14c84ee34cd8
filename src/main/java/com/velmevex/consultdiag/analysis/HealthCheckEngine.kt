/*
 * Scores a vehicle's health from one snapshot of diagnostic readings and keeps a rolling history
 * of those scores in a tab-separated file. evaluate starts at 100, subtracts a fixed penalty for
 * each problem it finds, clamps the total and picks a verdict in two languages. appendHistory
 * merges the new record into the file, and loadHistory parses it back. The file is stored oldest
 * first, but both history methods return newest first. Only the Russian verdict and issues are
 * written to disk, so records read back have English fields equal to the Russian ones.
 */
package com.velmevex.consultdiag.analysis

import java.io.File
import java.util.Locale
import kotlin.math.abs

object HealthCheckEngine {

    private const val FILE_NAME = "health_history.tsv"
    /**
     * appendHistory keeps at most this many rows and drops the oldest rows first.
     */
    private const val MAX_RECORDS = 50

    /**
     * The nullable readings cvtTempC, ltftB1 and ltftB2 are saved as empty columns and read back
     * as null.
     */
    data class HealthCheckRecord(
        val timestamp: Long,
        val score: Int,
        val dtcCount: Int,
        val cvtDeterioration: Int,
        val cvtTempC: Double?,
        val batteryV: Double,
        val ltftB1: Double?,
        val ltftB2: Double?,
        val misfireTotal: Int,
        val readinessReady: Int,
        val readinessTotal: Int,
        val verdictRu: String,   // Russian verdict
        val issuesRu: List<String>, // Russian issue descriptions
        val verdictEn: String = verdictRu, // English verdict — defaults to the Russian one
        val issuesEn: List<String> = issuesRu // English issues — default to the Russian ones
    )

    /**
     * Each deduction is independent, and together they add up. Every check that fires appends one
     * Russian and one English issue at the same moment, so the two lists stay index-aligned.
     * Example: 2 DTCs (-20), 12 misfires (-20) and incomplete readiness (-5) give 55, which is
     * "Needs attention".
     */
    fun evaluate(
        timestamp: Long = System.currentTimeMillis(),
        dtcCount: Int,
        cvtDeterioration: Int,
        cvtTempC: Double?,
        batteryV: Double,
        ltftB1: Double?,
        ltftB2: Double?,
        misfireTotal: Int,
        readinessReady: Int,
        readinessTotal: Int,
        engineRunning: Boolean
    ): HealthCheckRecord {
        var score = 100
        val issues = mutableListOf<String>() // Russian
        val issuesEn = mutableListOf<String>() // English

        if (dtcCount > 0) {
            // Each code costs 10 points, capped at 40. So 3 codes cost 30, and 6 codes cost 40.
            score -= (dtcCount * 10).coerceAtMost(40)
            issues += "Обнаружены ошибки ЭБУ: $dtcCount шт."
            issuesEn += "ECU fault codes found: $dtcCount"
        }

        /**
         * Takes the worst bank by absolute value and ignores null banks; if both banks are null,
         * the check is skipped. Example: B1 = -12 and B2 = 4 give 12.
         */
        val maxAbsLtft = listOfNotNull(ltftB1, ltftB2).maxOfOrNull { abs(it) }
        if (maxAbsLtft != null) {
            // The severe branch is tested first, so a value past both limits is charged only once.
            when {
                maxAbsLtft >= VehicleLimits.LTFT_SEVERE -> {
                    score -= 25
                    // Locale.US keeps a decimal point whatever the device locale is, and %% prints
                    // a literal percent sign.
                    issues += String.format(Locale.US, "Сильное отклонение LTFT (до %.1f %%)", maxAbsLtft)
                    issuesEn += String.format(Locale.US, "Severe LTFT deviation (up to %.1f %%)", maxAbsLtft)
                }
                maxAbsLtft >= VehicleLimits.LTFT_WARN -> {
                    score -= 15
                    issues += String.format(Locale.US, "Повышенная коррекция LTFT (%.1f %%)", maxAbsLtft)
                    issuesEn += String.format(Locale.US, "Elevated LTFT trim (%.1f %%)", maxAbsLtft)
                }
            }
        }

        if (misfireTotal > 0) {
            // 10 or more misfires cost 20 points; 1 to 9 cost 10.
            score -= if (misfireTotal >= 10) 20 else 10
            issues += "Зафиксированы пропуски зажигания ($misfireTotal)"
            issuesEn += "Misfires detected ($misfireTotal)"
        }

        /**
         * A reading of 0.5 V or less counts as no reading and skips the check. The threshold
         * depends on engineRunning: 12.8 V costs 15 when the engine is running, but nothing when
         * it is off.
         */
        if (batteryV > 0.5) {
            if (engineRunning && batteryV < 13.4) {
                score -= 15
                issues += String.format(Locale.US, "Недозаряд генератора (%.2f В)", batteryV)
                issuesEn += String.format(Locale.US, "Alternator undercharge (%.2f V)", batteryV)
            } else if (!engineRunning && batteryV < 12.1) {
                score -= 15
                issues += String.format(Locale.US, "Слабый заряд АКБ (%.2f В)", batteryV)
                issuesEn += String.format(Locale.US, "Low battery charge (%.2f V)", batteryV)
            }
        }

        /**
         * The comparison is inclusive, so a value equal to the limit is already penalised.
         */
        if (cvtDeterioration >= VehicleLimits.CVT_DETERIORATION_WARN) {
            score -= 15
            issues += "Высокое старение масла CVTF ($cvtDeterioration / 210000)"
            issuesEn += "High CVTF deterioration ($cvtDeterioration / 210000)"
        }

        /**
         * A null temperature skips the overheat check.
         */
        if (cvtTempC != null && cvtTempC >= VehicleLimits.CVT_TEMP_HOT) {
            score -= 15
            issues += String.format(Locale.US, "Перегрев вариатора CVTF (%.0f °C)", cvtTempC)
            issuesEn += String.format(Locale.US, "CVT fluid overheat (%.0f °C)", cvtTempC)
        }

        /**
         * A readinessTotal of 0 means no monitors were reported, so there is no deduction.
         */
        if (readinessTotal > 0 && readinessReady < readinessTotal) {
            score -= 5
            issues += "Не все мониторы OBD завершены ($readinessReady/$readinessTotal)"
            issuesEn += "Not all OBD monitors are complete ($readinessReady/$readinessTotal)"
        }

        /**
         * All penalties together reach 135 (40+25+20+15+15+15+5), so the score can go below zero
         * before it is clamped.
         */
        val finalScore = score.coerceIn(0, 100)
        val verdict = when {
            // A score of 85 or more that still has any issue drops to the "good" verdict. Example:
            // readiness alone gives 95 with one issue.
            finalScore >= 85 && issues.isEmpty() -> "Отличное состояние: критических отклонений не найдено"
            finalScore >= 70 -> "Хорошее состояние, есть незначительные замечания"
            finalScore >= 50 -> "Требует внимания (см. список замечаний)"
            else -> "Обнаружены серьёзные отклонения — нужна диагностика"
        }
        /**
         * These thresholds must stay in step with the Russian verdict above.
         */
        val verdictEn = when {
            finalScore >= 85 && issues.isEmpty() -> "Excellent condition: no critical deviations found"
            finalScore >= 70 -> "Good condition with minor remarks"
            finalScore >= 50 -> "Needs attention (see the remarks list)"
            else -> "Serious deviations found — diagnostics required"
        }

        return HealthCheckRecord(
            timestamp = timestamp,
            score = finalScore,
            dtcCount = dtcCount,
            cvtDeterioration = cvtDeterioration,
            cvtTempC = cvtTempC,
            batteryV = batteryV,
            ltftB1 = ltftB1,
            ltftB2 = ltftB2,
            misfireTotal = misfireTotal,
            readinessReady = readinessReady,
            readinessTotal = readinessTotal,
            verdictRu = verdict,
            issuesRu = issues,
            verdictEn = verdictEn,
            issuesEn = issuesEn
        )
    }

    fun appendHistory(logsDir: File, record: HealthCheckRecord): List<HealthCheckRecord> {
        // Creates the directory first so that writeText does not fail on a missing folder.
        logsDir.mkdirs()
        // Stored oldest first; loadHistory returns newest first.
        val current = loadHistory(logsDir).reversed().toMutableList()
        current.add(record)
        // With 50 rows already stored, adding one more drops the oldest.
        val kept = current.takeLast(MAX_RECORDS)
        val file = File(logsDir, FILE_NAME)
        val text = buildString {
            kept.forEach { r ->
                append(r.timestamp).append('\t')
                append(r.score).append('\t')
                append(r.dtcCount).append('\t')
                append(r.cvtDeterioration).append('\t')
                // A null value becomes an empty column, so the column positions that loadHistory
                // expects stay fixed.
                append(r.cvtTempC?.toString().orEmpty()).append('\t')
                append(r.batteryV).append('\t')
                append(r.ltftB1?.toString().orEmpty()).append('\t')
                append(r.ltftB2?.toString().orEmpty()).append('\t')
                append(r.misfireTotal).append('\t')
                append(r.readinessReady).append('\t')
                append(r.readinessTotal).append('\t')
                // Tabs and newlines are replaced so that a value cannot split a column or a row.
                append(r.verdictRu.replace('\t', ' ').replace('\n', ' ')).append('\t')
                // loadHistory splits this column on the same " | " separator and drops blank
                // parts.
                append(r.issuesRu.joinToString(" | ") { it.replace('\t', ' ').replace('\n', ' ') })
                append('\n')
            }
        }
        // Rewrites the whole file on every call instead of appending to it.
        file.writeText(text)
        // Returns a reversed view, newest first, to match the order of loadHistory.
        return kept.asReversed()
    }

    fun loadHistory(logsDir: File): List<HealthCheckRecord> {
        val file = File(logsDir, FILE_NAME)
        // A missing file gives an empty history, so the first appendHistory starts from nothing.
        if (!file.isFile) return emptyList()
        val list = mutableListOf<HealthCheckRecord>()
        file.useLines { seq ->
            seq.filter { it.isNotBlank() }.forEach { line ->
                val p = line.split('\t')
                // Rows with fewer than 12 columns are skipped; the issues column is optional.
                if (p.size < 12) return@forEach
                // If the timestamp or score does not parse, the row is dropped through
                // return@forEach. Other numeric fields fall back to 0, and nullable ones fall back
                // to null.
                list += HealthCheckRecord(
                    timestamp = p[0].toLongOrNull() ?: return@forEach,
                    score = p[1].toIntOrNull() ?: return@forEach,
                    dtcCount = p[2].toIntOrNull() ?: 0,
                    cvtDeterioration = p[3].toIntOrNull() ?: 0,
                    cvtTempC = p[4].toDoubleOrNull(),
                    batteryV = p[5].toDoubleOrNull() ?: 0.0,
                    ltftB1 = p[6].toDoubleOrNull(),
                    ltftB2 = p[7].toDoubleOrNull(),
                    misfireTotal = p[8].toIntOrNull() ?: 0,
                    readinessReady = p[9].toIntOrNull() ?: 0,
                    readinessTotal = p[10].toIntOrNull() ?: 0,
                    verdictRu = p[11],
                    issuesRu = p.getOrNull(12)?.split(" | ")?.filter { it.isNotBlank() } ?: emptyList()
                )
            }
        }
        // Newest first.
        return list.asReversed()
    }
}
