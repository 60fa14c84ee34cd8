/*
 * Accumulates, sample by sample, how long transmission fluid spends in four temperature bands, the
 * peak temperature, and minimum and average secondary pressure while the fluid is hot and under
 * load. Calls to record must arrive in time order, because each call charges the gap since the
 * previous sample to the band of the current temperature. State lives in private mutable fields
 * shared by record, reset and snapshot. snapshot copies the fields into an immutable Snapshot.
 * reset clears them, including the previous timestamp, so the next sample adds no time.
 */
package com.velmevex.consultdiag.analysis

/**
 * Термопаспорт КПП: распределение времени по зонам температуры масла,
 * пик температуры и вторичное давление под нагрузкой на горячем масле.
 */
class CvtThermalPassport {

    data class Snapshot(
        val under80Sec: Double = 0.0,
        val zone80To95Sec: Double = 0.0,
        val zone95To105Sec: Double = 0.0,
        val over105Sec: Double = 0.0,
        val maxTempC: Double? = null,
        /** Сколько сэмплов с горячим маслом (≥75°C) и нагрузкой собрали для цифр давления. */
        val hotSecSampleCount: Int = 0,
        val hotSecMinMpa: Double? = null,
        val hotSecAvgMpa: Double? = null,
    ) {
        /**
         * Only capped gaps that end at a sample with a known temperature are counted, so this can
         * be shorter than the wall-clock session.
         */
        val totalSec: Double get() = under80Sec + zone80To95Sec + zone95To105Sec + over105Sec
    }

    /**
     * Zero means there is no previous sample, so the first sample after construction or reset
     * contributes no duration.
     */
    private var lastSampleMs: Long = 0L
    private var under80: Double = 0.0
    private var z80to95: Double = 0.0
    private var z95to105: Double = 0.0
    private var over105: Double = 0.0
    private var maxTemp: Double? = null
    private var hotSecCount: Int = 0
    private var hotSecSum: Double = 0.0
    private var hotSecMin: Double? = null

    /**
     * Учесть один сэмпл. Длительности считаются по разнице времени между сэмплами;
     * дельта обрезается [0..5] с, чтобы долгая пауза не превратилась в гигантский кусок зоны.
     *
     * @param nowMs epoch-мс сэмпла
     * @param fluidTempC °C масла; null — сэмпл не учитывается в зонах и статистике
     * @param secPressMpa вторичное давление, МПа — для «цифр на горячем»
     * @param engineRpm обороты на момент сэмпла (фильтр холостого хода)
     */
    fun record(nowMs: Long, fluidTempC: Double?, secPressMpa: Double, engineRpm: Int) {
        // If the previous sample was at 1000 ms and now is 3500, the gap is 2.5 s. If now is
        // 20000, the gap is capped at 5.0 s. An equal or earlier timestamp gives 0.
        val dtSec = if (lastSampleMs > 0 && nowMs > lastSampleMs) {
            ((nowMs - lastSampleMs) / 1000.0).coerceIn(0.0, 5.0)
        } else 0.0
        // The timestamp moves before the null check. A sample without a temperature therefore
        // still closes the interval, and the gap before it is dropped.
        lastSampleMs = nowMs
        val t = fluidTempC ?: return
        maxTemp = maxOf(maxTemp ?: t, t)
        if (dtSec > 0.0) {
            when {
                t < 80.0 -> under80 += dtSec
                t < 95.0 -> z80to95 += dtSec
                // Boundaries work like this: 80.0 counts toward 80–95, 95.0 and 105.0 count toward
                // 95–105, and only values above 105 count as over.
                t <= 105.0 -> z95to105 += dtSec
                else -> over105 += dtSec
            }
        }
        // «Цифры на горячем»: горячее масло + есть обороты (вал вращается) + живое давление.
        if (t >= 75.0 && engineRpm >= 450 && secPressMpa > 0.05) {
            // Pressure statistics count samples, not seconds. They are not weighted by dtSec and
            // are gathered even when dtSec is 0.
            hotSecCount++
            hotSecSum += secPressMpa
            hotSecMin = minOf(hotSecMin ?: secPressMpa, secPressMpa)
        }
    }

    fun reset() {
        lastSampleMs = 0L
        under80 = 0.0
        z80to95 = 0.0
        z95to105 = 0.0
        over105 = 0.0
        maxTemp = null
        hotSecCount = 0
        hotSecSum = 0.0
        hotSecMin = null
    }

    /**
     * The average is computed here and is null, like the minimum, when no hot-load sample was
     * recorded.
     */
    fun snapshot(): Snapshot = Snapshot(
        under80Sec = under80,
        zone80To95Sec = z80to95,
        zone95To105Sec = z95to105,
        over105Sec = over105,
        maxTempC = maxTemp,
        hotSecSampleCount = hotSecCount,
        hotSecMinMpa = hotSecMin,
        hotSecAvgMpa = if (hotSecCount > 0) hotSecSum / hotSecCount else null,
    )
}
