package com.velmevex.consultdiag.cvt

import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.analysis.TripComputerTracker
import com.velmevex.consultdiag.model.FuelMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.Calendar

/** The rules under the CVT jobs: thermal passport bands, the monthly roll-up, trip fuel from MAF and λ. */
class CvtRulesTest {

    @Test
    fun thermalPassportChargesEachGapToTheBandOfItsSample() {
        val p = CvtThermalPassport()
        var t = 1_000L
        p.record(t, 70.0, 1.0, 700) // first sample: no time
        for (temp in listOf(79.9, 80.0, 95.0, 105.0, 105.1)) { t += 2_000; p.record(t, temp, 1.0, 700) }
        t += 60_000; p.record(t, 90.0, 1.0, 700) // a long gap counts 5 s
        t += 2_000; p.record(t, null, 1.0, 700) // no temperature: the gap is dropped
        val s = p.snapshot()
        assertEquals(2.0, s.under80Sec, 1e-9)
        assertEquals(7.0, s.zone80To95Sec, 1e-9)
        assertEquals(4.0, s.zone95To105Sec, 1e-9)
        assertEquals(2.0, s.over105Sec, 1e-9)
        assertEquals(15.0, s.totalSec, 1e-9)
        assertEquals(105.1, s.maxTempC!!, 1e-9)
        // Hot SEC figures: samples at ≥75 °C with the engine turning (the 70 °C one is left out).
        assertEquals(6, s.hotSecSampleCount)
        p.record(t + 1_000, 90.0, 0.6, 300) // engine below 450 rpm: not a hot-load sample
        assertEquals(6, p.snapshot().hotSecSampleCount)
        p.reset()
        p.record(t + 5_000, 110.0, 1.0, 700)
        assertEquals(0.0, p.snapshot().totalSec, 1e-9)
    }

    private fun at(month: Int, sec: Int): Long =
        Calendar.getInstance().apply { clear(); set(2026, month, 10, 12, 0, sec) }.timeInMillis

    @Test
    fun monthlyStatsRollUpByMonthAndSurviveSaveAndLoad() {
        val m = CvtMonthlyStatsTracker()
        // January: hot idle, then load, 2 s apart each.
        m.recordCvtSample(at(0, 0), 85.0, 1.0, 0.9, 700, 0.0, 2.3, 4, 4, 1000, 0)
        m.recordCvtSample(at(0, 2), 85.0, 1.2, 1.1, 720, 0.0, 2.3, 4, 4, 1010, 0)
        m.recordCvtSample(at(0, 4), 100.0, 2.0, 2.5, 2500, 60.0, 0.8, 100, 100, 1020, 0)
        m.recordTripDelta(at(0, 4), 1.0, 0.07, FuelMode.PETROL)
        m.recordTripDelta(at(0, 5), 1.0, 0.05, FuelMode.GAS)
        // February opens its own record.
        m.recordCvtSample(at(1, 0), 70.0, 1.0, 1.0, 700, 0.0, 2.3, 4, 4, 1030, 0)

        val months = m.snapshot()
        assertEquals(listOf("2026-02", "2026-01"), months.map { it.yearMonth })
        val jan = months[1]
        assertEquals(2.0, jan.zone80To95Sec, 1e-9)
        assertEquals(2.0, jan.zone95To105Sec, 1e-9)
        assertEquals(100.0, jan.maxTempC!!, 1e-9)
        assertEquals(2, jan.hotIdleCount)
        assertEquals(0.9, jan.hotIdleSecMinMpa!!, 1e-9)
        assertEquals(1, jan.loadCount)
        assertEquals(2.5, jan.loadSecMaxMpa!!, 1e-9)
        assertEquals(2.0, jan.distanceKm, 1e-9)
        assertEquals(0.07, jan.fuelPetrolLiters, 1e-9)
        assertEquals(0.05, jan.fuelGasLiters, 1e-9)
        assertEquals(6.0, jan.avgLPer100Km!!, 1e-9)
        assertEquals(20, jan.detDelta)
        // The month change gives February the 2-month gap capped at 300 s in its band.
        assertEquals(300.0, months[0].under80Sec, 1e-9)

        val dir = Files.createTempDirectory("cvt").toFile()
        m.saveIfDirty(dir)
        val loaded = CvtMonthlyStatsTracker().load(dir)
        assertEquals(months.map { it.yearMonth to it.distanceKm }, loaded.map { it.yearMonth to it.distanceKm })
        assertEquals(1020, loaded[1].detEnd)
        assertTrue(m.clearAll(dir).isEmpty())
        assertFalse(File(dir, "cvt_monthly_stats.tsv").exists())
        assertTrue(CvtMonthlyStatsTracker().load(dir).isEmpty())
    }

    @Test
    fun tripFuelComesFromMafOverAirFuelRatioAndLambda() {
        val trip = TripComputerTracker()
        // 3 g/s petrol at λ 1: 3 / 14.7 · 3600 / 745 ≈ 0.986 L/h.
        trip.update(3.0, 36, 50, 0.0, 1_000L)
        var s = trip.update(3.0, 36, 50, 0.0, 3_000L)
        assertEquals(3.0 / 14.7 * 3600.0 / 745.0, s.fuelRateLPerH, 1e-9)
        assertEquals(0.02, s.distanceKm, 1e-9)
        assertEquals(s.fuelRateLPerH * 2.0 / 3600.0, s.usedFuelL, 1e-12)
        assertEquals(s.fuelRateLPerH / 36.0 * 100.0, s.instantLPer100, 1e-9)
        // λ 1.2 burns a sixth less; a λ outside 0.6–1.8 counts as 1; trim +10 % adds a tenth.
        assertEquals(3.0 / (14.7 * 1.2) * 3600.0 / 745.0, trip.update(3.0, 36, 50, 0.0, 4_000L, lambda = 1.2).fuelRateLPerH, 1e-9)
        assertEquals(3.0 / 14.7 * 3600.0 / 745.0, trip.update(3.0, 36, 50, 0.0, 5_000L, lambda = 0.5).fuelRateLPerH, 1e-9)
        assertEquals(1.1 * 3.0 / 14.7 * 3600.0 / 745.0, trip.update(3.0, 36, 50, 10.0, 6_000L).fuelRateLPerH, 1e-9)
        // Gas: AFR 15.6 and density 0.54; the tank estimate holds while on gas.
        val before = trip.current().remainingFuelL
        s = trip.update(3.0, 36, 50, 0.0, 7_000L, fuelMode = FuelMode.GAS)
        assertEquals(3.0 / 15.6 * 3600.0 / 540.0, s.fuelRateLPerH, 1e-9)
        assertEquals(before, s.remainingFuelL, 1e-12)
        // A 60 s gap adds at most 5 s of driving.
        val dist = s.distanceKm
        assertEquals(dist + 36 * 5 / 3600.0, trip.update(3.0, 36, 50, 0.0, 67_000L, fuelMode = FuelMode.GAS).distanceKm, 1e-9)
        // Standing still: no per-distance figure.
        assertEquals(0.0, trip.update(3.0, 0, 50, 0.0, 68_000L).instantLPer100, 1e-9)
        val reset = trip.reset(50)
        assertEquals(0.0, reset.distanceKm, 1e-12)
        assertEquals(35.0, reset.remainingFuelL, 1e-9)
    }
}
