/*
 * Accumulates per-calendar-month transmission statistics and saves them as a tab-separated file.
 * These cover fluid-temperature time per zone, pressure sums at hot idle and under load,
 * shift-failure events, distance and fuel, and the deterioration-counter range. recordCvtSample
 * and recordTripDelta fold each sample into the month of its timestamp by replacing the immutable
 * MonthlyRecord with a copy and setting a dirty flag. saveIfDirty rewrites the whole file only
 * when that flag is set or force is passed, and load rebuilds the map from disk. Shift-failure
 * detection keeps state between samples, so samples should arrive in time order; every public
 * method holds the instance lock.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.FuelMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class CvtMonthlyStatsTracker {

    companion object {
        private const val FILE_NAME = "cvt_monthly_stats.tsv"
        /**
         * Column order must match the list written in saveIfDirty and the indexes read in load: 21
         * columns, while load accepts rows of 20 so a row without det_end still parses.
         */
        private const val HEADER =
            "ym\tu80\tz80_95\tz95_105\to105\tmax_c\thi_cnt\thi_pri_sum\thi_sec_sum\thi_sec_min\t" +
            "ld_cnt\tld_pri_sum\tld_sec_sum\tld_sec_max\tshift_fail\tlast_fail_note\t" +
            "dist_km\tpetrol_l\tgas_l\tdet_start\tdet_end"
    }

    /**
     * Stores sums, counts and extremes instead of averages so each sample can be added in place;
     * averages are derived below, and a null extreme means no qualifying sample yet.
     */
    data class MonthlyRecord(
        val yearMonth: String,
        // Тепло ATF
        val under80Sec: Double = 0.0,
        val zone80To95Sec: Double = 0.0,
        val zone95To105Sec: Double = 0.0,
        val over105Sec: Double = 0.0,
        val maxTempC: Double? = null,
        // Давление — «горячий» холостой (450–950 об/мин, ATF≥75°C)
        val hotIdleCount: Int = 0,
        val hotIdlePriSumMpa: Double = 0.0,
        val hotIdleSecSumMpa: Double = 0.0,
        val hotIdleSecMinMpa: Double? = null,
        // Давление — нагрузка (≥1800 об/мин или ≥20 км/ч)
        val loadCount: Int = 0,
        val loadPriSumMpa: Double = 0.0,
        val loadSecSumMpa: Double = 0.0,
        val loadSecMaxMpa: Double? = null,
        // Провалы передач / gross shift events
        val shiftFailuresCount: Int = 0,
        val lastShiftFailureNote: String = "",
        // Пробег и топливо
        val distanceKm: Double = 0.0,
        val fuelPetrolLiters: Double = 0.0,
        val fuelGasLiters: Double = 0.0,
        // Счётчик деградации: первое и наибольшее значение за месяц
        val detStart: Int? = null,
        val detEnd: Int? = null
    ) {
        val totalFuelLiters: Double get() = fuelPetrolLiters + fuelGasLiters

        /**
         * Under 0.5 km the value is null; for example 12 L over 150 km gives 12 / 150 * 100 = 8.0.
         */
        val avgLPer100Km: Double?
            get() = if (distanceKm >= 0.5) totalFuelLiters / distanceKm * 100.0 else null

        val hotIdlePriAvgMpa: Double? get() = if (hotIdleCount > 0) hotIdlePriSumMpa / hotIdleCount else null
        val hotIdleSecAvgMpa: Double? get() = if (hotIdleCount > 0) hotIdleSecSumMpa / hotIdleCount else null
        val loadPriAvgMpa: Double? get() = if (loadCount > 0) loadPriSumMpa / loadCount else null
        val loadSecAvgMpa: Double? get() = if (loadCount > 0) loadSecSumMpa / loadCount else null

        /**
         * For example detStart 3 and detEnd 7 give 4; a smaller end or a missing value gives 0.
         */
        val detDelta: Int get() = if (detStart != null && detEnd != null) (detEnd - detStart).coerceAtLeast(0) else 0
    }

    /**
     * Keyed by the "yyyy-MM" month string; iteration order is not relied on because snapshot
     * sorts.
     */
    private val byMonth = LinkedHashMap<String, MonthlyRecord>()
    /**
     * Zero means no previous sample, so the first sample adds no zone time.
     */
    private var lastCvtSampleMs = 0L
    private var dirty = false

    /**
     * Detector state shared across samples and months, read and updated only by detectShiftFailure
     * and reset by clearAll.
     */
    private var lastRatio: Double? = null
    private var lastRatioMs = 0L
    private var stepLagSinceMs = 0L
    private var lastFailureRecordedMs = 0L
    private var lastDtcCountSeen = 0
    private var lastFuelSampleMs = 0L

    /**
     * Replaces the in-memory months with the file's rows, skipping the header, blank rows and rows
     * with fewer than 20 fields. A missing file returns an empty list without touching the map.
     * Unparsable numbers become 0 or null, and a repeated month key keeps the later row. Any read
     * error is swallowed, keeping the rows parsed so far.
     */
    @Synchronized
    fun load(logsDir: File): List<MonthlyRecord> {
        val file = File(logsDir, FILE_NAME)
        if (!file.exists()) return emptyList()
        byMonth.clear()
        runCatching {
            file.readLines(Charsets.UTF_8).drop(1).forEach { line ->
                if (line.isBlank()) return@forEach
                val p = line.split('\t')
                if (p.size < 20) return@forEach
                val rec = MonthlyRecord(
                    yearMonth = p[0],
                    under80Sec = p[1].toDoubleOrNull() ?: 0.0,
                    zone80To95Sec = p[2].toDoubleOrNull() ?: 0.0,
                    zone95To105Sec = p[3].toDoubleOrNull() ?: 0.0,
                    over105Sec = p[4].toDoubleOrNull() ?: 0.0,
                    maxTempC = p[5].toDoubleOrNull(),
                    hotIdleCount = p[6].toIntOrNull() ?: 0,
                    hotIdlePriSumMpa = p[7].toDoubleOrNull() ?: 0.0,
                    hotIdleSecSumMpa = p[8].toDoubleOrNull() ?: 0.0,
                    hotIdleSecMinMpa = p[9].toDoubleOrNull(),
                    loadCount = p[10].toIntOrNull() ?: 0,
                    loadPriSumMpa = p[11].toDoubleOrNull() ?: 0.0,
                    loadSecSumMpa = p[12].toDoubleOrNull() ?: 0.0,
                    loadSecMaxMpa = p[13].toDoubleOrNull(),
                    shiftFailuresCount = p[14].toIntOrNull() ?: 0,
                    lastShiftFailureNote = p[15],
                    distanceKm = p[16].toDoubleOrNull() ?: 0.0,
                    fuelPetrolLiters = p[17].toDoubleOrNull() ?: 0.0,
                    fuelGasLiters = p[18].toDoubleOrNull() ?: 0.0,
                    detStart = p[19].toIntOrNull(),
                    detEnd = p.getOrNull(20)?.toIntOrNull()
                )
                byMonth[rec.yearMonth] = rec
            }
        }
        // Clearing the flag means just-loaded data is not rewritten until a new sample arrives.
        dirty = false
        return snapshot()
    }

    /**
     * Writes every month newest first, replacing the file. If writing throws, the error is
     * swallowed and dirty stays true, so the next call tries again; the snapshot is returned in
     * either case.
     */
    @Synchronized
    fun saveIfDirty(logsDir: File, force: Boolean = false): List<MonthlyRecord> {
        if (!dirty && !force) return snapshot()
        runCatching {
            logsDir.mkdirs()
            val file = File(logsDir, FILE_NAME)
            val sb = StringBuilder()
            sb.append(HEADER).append('\n')
            snapshot().forEach { r ->
                val note = r.lastShiftFailureNote.replace('\t', ' ').replace('\n', ' ').take(80)
                sb.append(
                    listOf(
                        r.yearMonth,
                        formatOrBlank(r.under80Sec, 1),
                        formatOrBlank(r.zone80To95Sec, 1),
                        formatOrBlank(r.zone95To105Sec, 1),
                        formatOrBlank(r.over105Sec, 1),
                        formatOrBlank(r.maxTempC, 1),
                        r.hotIdleCount.toString(),
                        formatOrBlank(r.hotIdlePriSumMpa, 3),
                        formatOrBlank(r.hotIdleSecSumMpa, 3),
                        formatOrBlank(r.hotIdleSecMinMpa, 3),
                        r.loadCount.toString(),
                        formatOrBlank(r.loadPriSumMpa, 3),
                        formatOrBlank(r.loadSecSumMpa, 3),
                        formatOrBlank(r.loadSecMaxMpa, 3),
                        r.shiftFailuresCount.toString(),
                        note,
                        formatOrBlank(r.distanceKm, 3),
                        formatOrBlank(r.fuelPetrolLiters, 4),
                        formatOrBlank(r.fuelGasLiters, 4),
                        r.detStart?.toString() ?: "",
                        r.detEnd?.toString() ?: ""
                    ).joinToString("\t")
                ).append('\n')
            }
            file.writeText(sb.toString(), Charsets.UTF_8)
            dirty = false
        }
        return snapshot()
    }

    private fun formatOrBlank(v: Double?, digits: Int = 2): String {
        if (v == null || v.isInfinite() || v.isNaN()) return ""
        return String.format(Locale.US, "%.${digits}f", v)
    }

    @Synchronized
    fun recordCvtSample(
        nowMs: Long,
        fluidTempC: Double?,
        priPressMpa: Double,
        secPressMpa: Double,
        engineRpm: Int,
        speedKmh: Double,
        gearRatio: Double,
        stepActual: Int,
        stepTarget: Int,
        deteriorationCounter: Int,
        dtcCount: Int
    ) {
        // SimpleDateFormat uses the default time zone, so the month follows local time.
        val ym = monthKey(nowMs)
        var rec = byMonth.getOrPut(ym) { MonthlyRecord(ym) }
        // Time since the previous sample is credited to this sample's temperature zone, capped at
        // 300 s; for example a 20-minute gap adds only 300 s. A first or out-of-order sample adds
        // nothing.
        val zoneDtSec = if (lastCvtSampleMs <= 0L || nowMs <= lastCvtSampleMs) 0.0
        else ((nowMs - lastCvtSampleMs) / 1000.0).coerceIn(0.0, 300.0)
        lastCvtSampleMs = nowMs

        if (fluidTempC != null) {
            // The maximum is updated even when no zone time is added.
            val newMax = maxOf(rec.maxTempC ?: fluidTempC, fluidTempC)
            var u80 = rec.under80Sec
            var z80 = rec.zone80To95Sec
            var z95 = rec.zone95To105Sec
            var o105 = rec.over105Sec
            if (zoneDtSec > 0) {
                // Zones are below 80, from 80 to under 95, from 95 through 105 inclusive, and
                // above 105; so 95.0 and 105.0 both land in the third zone.
                when {
                    fluidTempC < 80.0 -> u80 += zoneDtSec
                    fluidTempC < 95.0 -> z80 += zoneDtSec
                    fluidTempC <= 105.0 -> z95 += zoneDtSec
                    else -> o105 += zoneDtSec
                }
            }
            rec = rec.copy(
                under80Sec = u80,
                zone80To95Sec = z80,
                zone95To105Sec = z95,
                over105Sec = o105,
                maxTempC = newMax
            )
        }

        // Hot idle needs at most 950 rpm and at most 3 km/h, while driving needs at least 1800 rpm
        // or at least 20 km/h, so a sample can count toward one group at most.
        val isHotIdle = fluidTempC != null && fluidTempC >= 75.0 &&
            engineRpm in 450..950 && speedKmh <= 3.0 && secPressMpa > 0.05
        if (isHotIdle) {
            rec = rec.copy(
                hotIdleCount = rec.hotIdleCount + 1,
                hotIdlePriSumMpa = rec.hotIdlePriSumMpa + priPressMpa,
                hotIdleSecSumMpa = rec.hotIdleSecSumMpa + secPressMpa,
                hotIdleSecMinMpa = minOf(rec.hotIdleSecMinMpa ?: secPressMpa, secPressMpa)
            )
        }
        val isDriving = (engineRpm >= 1800 || speedKmh >= 20.0) && secPressMpa > 0.05
        if (isDriving) {
            rec = rec.copy(
                loadCount = rec.loadCount + 1,
                loadPriSumMpa = rec.loadPriSumMpa + priPressMpa,
                loadSecSumMpa = rec.loadSecSumMpa + secPressMpa,
                loadSecMaxMpa = maxOf(rec.loadSecMaxMpa ?: secPressMpa, secPressMpa)
            )
        }

        // Only positive counter values count: detStart keeps the month's first one and detEnd the
        // largest.
        if (deteriorationCounter > 0) {
            rec = rec.copy(
                detStart = rec.detStart ?: deteriorationCounter,
                detEnd = maxOf(rec.detEnd ?: deteriorationCounter, deteriorationCounter)
            )
        }

        // The detector runs on every sample, even without a temperature, so its state keeps
        // advancing.
        detectShiftFailure(nowMs, speedKmh, engineRpm, secPressMpa, gearRatio, stepActual, stepTarget, dtcCount)?.let { note ->
            rec = rec.copy(
                shiftFailuresCount = rec.shiftFailuresCount + 1,
                lastShiftFailureNote = note
            )
        }

        // Writing back is needed because each copy made a new instance.
        byMonth[ym] = rec
        dirty = true
    }

    /**
     * Calls where both deltas are non-positive are ignored, and a negative part is clamped to
     * zero. Fuel goes to the gas column only for FuelMode.GAS; every other mode counts as petrol.
     */
    @Synchronized
    fun recordTripDelta(nowMs: Long, distanceDeltaKm: Double, fuelDeltaLiters: Double, fuelMode: FuelMode) {
        if (distanceDeltaKm <= 0.0 && fuelDeltaLiters <= 0.0) return
        val ym = monthKey(nowMs)
        var rec = byMonth.getOrPut(ym) { MonthlyRecord(ym) }
        val isGas = fuelMode == FuelMode.GAS
        rec = rec.copy(
            distanceKm = rec.distanceKm + distanceDeltaKm.coerceAtLeast(0.0),
            fuelPetrolLiters = rec.fuelPetrolLiters + if (!isGas) fuelDeltaLiters.coerceAtLeast(0.0) else 0.0,
            fuelGasLiters = rec.fuelGasLiters + if (isGas) fuelDeltaLiters.coerceAtLeast(0.0) else 0.0
        )
        byMonth[ym] = rec
        lastFuelSampleMs = nowMs
        dirty = true
    }

    /**
     * Drops all months and detector state and deletes the file, ignoring a failed delete.
     */
    @Synchronized
    fun clearAll(logsDir: File): List<MonthlyRecord> {
        byMonth.clear()
        lastRatio = null
        lastRatioMs = 0L
        stepLagSinceMs = 0L
        lastFailureRecordedMs = 0L
        lastDtcCountSeen = 0
        runCatching { File(logsDir, FILE_NAME).delete() }
        dirty = false
        return emptyList()
    }

    /**
     * Zero-padded "yyyy-MM" keys sort as strings in time order, so the newest month comes first;
     * each call returns a new list.
     */
    @Synchronized
    fun snapshot(): List<MonthlyRecord> =
        byMonth.values.sortedByDescending { it.yearMonth }

    /**
     * Checks run in priority order: a new DTC, step-motor lag, low secondary pressure under load,
     * then a sudden ratio jump. The first match supplies the note, but later state updates still
     * run.
     */
    private fun detectShiftFailure(
        nowMs: Long,
        speedKmh: Double,
        engineRpm: Int,
        secPressMpa: Double,
        gearRatio: Double,
        stepActual: Int,
        stepTarget: Int,
        dtcCount: Int
    ): String? {
        var note: String? = null

        // A note appears only when the count rises; a falling count just becomes the new baseline.
        if (dtcCount > lastDtcCountSeen && dtcCount > 0) {
            note = "Новый DTC TCM ($dtcCount)"
        }
        lastDtcCountSeen = dtcCount

        // The lag must persist for 2.5 s. For example, target 120 and actual 80 (difference 40) at
        // 30 km/h from time t first yields a note at t + 2500; any sample without lag restarts the
        // timer.
        val stepLag = speedKmh >= 15.0 && stepTarget > 0 && abs(stepTarget - stepActual) >= 30
        if (stepLag) {
            if (stepLagSinceMs == 0L) stepLagSinceMs = nowMs
            if (nowMs - stepLagSinceMs >= 2500L && note == null) {
                note = "Задержка шагового мотора ($stepActual vs цель $stepTarget)"
            }
        } else {
            stepLagSinceMs = 0L
        }

        // Secondary pressure from 0.01 to 0.44 MPa inclusive, at 15 km/h or more and 1800 rpm or
        // more, counts as a drop.
        if (note == null && speedKmh >= 15.0 && engineRpm >= 1800 && secPressMpa in 0.01..0.44) {
            note = String.format(Locale.US, "Провал SEC %.2f МПа при %d об/мин", secPressMpa, engineRpm)
        }

        val prevRatio = lastRatio
        val prevMs = lastRatioMs
        if (note == null && prevRatio != null && prevMs > 0L) {
            val dtMs = nowMs - prevMs
            // A change of at least 0.65 within 100 to 1000 ms qualifies; for example 1.20 to 0.50
            // after 400 ms at 25 km/h and 2500 rpm gives a note.
            if (dtMs in 100L..1000L && speedKmh >= 20.0 &&
                abs(gearRatio - prevRatio) >= 0.65 && engineRpm >= 2200
            ) {
                note = String.format(
                    Locale.US,
                    "Резкий срыв/рывок пер. числа (%.2f → %.2f)",
                    prevRatio, gearRatio
                )
            }
        }
        // Ratios at or below 0.1 are not stored, so the last valid ratio and its time stay as the
        // comparison point.
        if (gearRatio > 0.1) {
            lastRatio = gearRatio
            lastRatioMs = nowMs
        }

        // Within 15 s of the last returned note, a new note is dropped and not counted.
        if (note != null && nowMs - lastFailureRecordedMs >= 15_000L) {
            lastFailureRecordedMs = nowMs
            return note
        }
        return null
    }

    /**
     * A new formatter is built on each call, so no formatter instance is shared between calls.
     */
    private fun monthKey(timeMs: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM", Locale.US)
        return fmt.format(Date(timeMs))
    }
}
