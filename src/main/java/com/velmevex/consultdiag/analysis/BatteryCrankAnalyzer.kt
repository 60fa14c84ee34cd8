/*
 * Reduces a voltage trace recorded around an engine start to three figures: the resting voltage,
 * the lowest voltage while cranking, and the highest voltage after that low point. From these it
 * picks a severity of 0 to 2 with matching Russian and English verdicts. The list is treated as
 * time-ordered, with the resting phase at the start, so the caller must keep the samples in
 * recording order.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale

/**
 * Анализ проседания напряжения батареи при запуске стартера.
 */
object BatteryCrankAnalyzer {

    data class CrankSample(val timeMs: Long, val voltageV: Double)

    data class CrankResult(
        val samples: List<CrankSample>,
        val preStartV: Double,
        val minCrankV: Double,
        val postPeakV: Double,
        val dropV: Double,
        val verdictRu: String,
        val severity: Int, // 0 ok, 1 warn, 2 bad
        val verdictEn: String = verdictRu
    )

    fun analyze(samples: List<CrankSample>): CrankResult? {
        if (samples.isEmpty()) return null
        /**
         * The first fifth of the samples, at least one, counts as the rest phase: 12 samples give
         * 2 and 3 samples give 1.
         */
        val preStart = samples.take((samples.size / 5).coerceAtLeast(1))
        val preV = preStart.map { it.voltageV }.average()
        val minS = samples.minByOrNull { it.voltageV } ?: return null
        /**
         * minByOrNull keeps the first of equal minima and indexOf also returns the first match, so
         * ties resolve to the earliest dip.
         */
        val idxMin = samples.indexOf(minS)
        /**
         * The tail starts at the minimum itself, so postPeakV is never below minCrankV.
         */
        val afterPeak = samples.drop(idxMin).map { it.voltageV }.maxOrNull() ?: minS.voltageV
        /**
         * Clamped at zero for traces whose minimum is above the rest average.
         */
        val drop = (preV - minS.voltageV).coerceAtLeast(0.0)

        val severity: Int
        val verdictRu: String
        val verdictEn: String
        /**
         * Branch order decides the verdict. With a minimum of 10.0 V, a later peak of 13.0 V and
         * 10 samples, the charging warning wins over the moderate-drop branch. With only 6 samples
         * the charging check is skipped, so the moderate-drop branch applies.
         */
        when {
            minS.voltageV < 9.5 -> {
                severity = 2
                // Locale.US gives a dot decimal separator in both languages, for example "9.12".
                verdictRu = "Критическая просадка при прокрутке: %.2f В (< 9.5 В) — высокий износ АКБ или повышенный ток стартера.".format(Locale.US, minS.voltageV)
                verdictEn = "Critical drop while cranking: %.2f V (< 9.5 V) — worn battery or excessive starter current.".format(Locale.US, minS.voltageV)
            }
            // Traces shorter than 8 samples never get the charging verdict.
            afterPeak < 13.4 && samples.size >= 8 -> {
                severity = 1
                verdictRu = "Прокрутка %.2f В, но зарядка после пуска %.2f В (< 13.4 В) — проверьте генератор и ремень.".format(Locale.US, minS.voltageV, afterPeak)
                verdictEn = "Cranking %.2f V, but charging after start %.2f V (< 13.4 V) — check the alternator and belt.".format(Locale.US, minS.voltageV, afterPeak)
            }
            minS.voltageV < 10.3 -> {
                severity = 1
                verdictRu = "Умеренная просадка при старте: %.2f В (до %.2f В после пуска) — зарядите АКБ перед морозами.".format(Locale.US, minS.voltageV, afterPeak)
                verdictEn = "Moderate cranking drop: %.2f V (up to %.2f V after start) — charge the battery before frosts.".format(Locale.US, minS.voltageV, afterPeak)
            }
            else -> {
                severity = 0
                verdictRu = "Отлично: покой %.2f В → минимум при пуске %.2f В → заряд %.2f В.".format(Locale.US, preV, minS.voltageV, afterPeak)
                verdictEn = "Excellent: rest %.2f V → cranking minimum %.2f V → charging %.2f V.".format(Locale.US, preV, minS.voltageV, afterPeak)
            }
        }

        return CrankResult(
            samples = samples,
            preStartV = preV,
            minCrankV = minS.voltageV,
            postPeakV = afterPeak,
            dropV = drop,
            verdictRu = verdictRu,
            severity = severity,
            verdictEn = verdictEn
        )
    }
}
