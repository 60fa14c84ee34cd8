/*
 * Unit tests of the analysis rules, with no UI: health-score deductions and verdict bands, the
 * health history file, vacuum-leak branches, PID 01 readiness decoding, cylinder power balance,
 * crank-voltage analysis, norm comparison against user baselines, baseline storage, and
 * symptom-tree structure. Tests that write files each use a fresh temporary directory, so runs
 * share no state. Expected figures are worked from the inputs in the comments next to each case.
 */
package com.velmevex.consultdiag.engine

import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.analysis.ReferenceStandards.BaselineMode
import com.velmevex.consultdiag.analysis.ReferenceStandards.EvalState
import com.velmevex.consultdiag.analysis.SymptomTrees
import com.velmevex.consultdiag.model.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class EngineAnalysisRulesTest {

    /**
     * The defaults describe a healthy running engine that scores 100, so each case changes only
     * the inputs it checks.
     */
    private fun health(
        dtc: Int = 0, det: Int = 0, cvtTemp: Double? = 70.0, batt: Double = 14.0, ltft1: Double? = 0.0, ltft2: Double? = null,
        misfires: Int = 0, ready: Int = 5, total: Int = 5, running: Boolean = true, ts: Long = 1L
    ) = HealthCheckEngine.evaluate(ts, dtc, det, cvtTemp, batt, ltft1, ltft2, misfires, ready, total, running)

    @Test
    fun healthScoreDeductionsAndVerdictBands() {
        health().let { assertEquals(100, it.score); assertTrue(it.verdictRu.startsWith("Отличное")); assertTrue(it.issuesRu.isEmpty()) }
        // A lone readiness remark scores 95 but is no longer "excellent".
        health(ready = 4).let { assertEquals(95, it.score); assertTrue(it.verdictRu.startsWith("Хорошее")) }
        // DTCs are capped at 40; the worse bank by absolute value decides the LTFT penalty.
        assertEquals(60, health(dtc = 7).score)
        // |−16| is larger than |3|, so bank 2 decides: 100 − 25 = 75, with one issue citing 16.0
        // %.
        health(ltft1 = 3.0, ltft2 = -16.0).let { assertEquals(75, it.score); assertEquals("Сильное отклонение LTFT (до 16.0 %)", it.issuesRu.single()) }
        // An LTFT of 12 % costs 15 points: 100 − 15 = 85.
        assertEquals(85, health(ltft1 = 12.0).score)
        // Misfires and 13.0 V while running cost 35 points together, which falls into the "needs
        // attention" band.
        health(misfires = 10, batt = 13.0).let { assertEquals(65, it.score); assertTrue(it.verdictRu.startsWith("Требует внимания")) }
        // Engine off uses the 12.1 V threshold; 0.5 V and below is "no voltage".
        assertEquals(100, health(batt = 12.3, running = false).score)
        assertEquals(85, health(batt = 12.0, running = false).score)
        // 0.4 V counts as no voltage, so the battery check adds no penalty even while running.
        assertEquals(100, health(batt = 0.4).score)
        // With every check failing the score is 0, and there are seven issues: one each for DTCs,
        // LTFT, misfires, battery, detonation, CVT temperature and readiness.
        health(dtc = 5, ltft1 = 20.0, misfires = 12, batt = 12.0, det = 190_000, cvtTemp = 105.0, ready = 1).let {
            assertEquals(0, it.score); assertEquals(7, it.issuesRu.size); assertTrue(it.verdictRu.startsWith("Обнаружены серьёзные"))
        }
    }

    @Test
    fun healthHistoryIsNewestFirstOneLinePerCheckAndKeepsFifty() {
        val dir = Files.createTempDirectory("health").toFile()
        val first = health(dtc = 1, ts = 10)
        // Tabs and newlines inside issues are written as spaces, so each check stays on one
        // tab-separated line.
        HealthCheckEngine.appendHistory(dir, first.copy(issuesRu = listOf("a\tb", "c\nd")))
        // appendHistory returns the whole history newest first, and loadHistory must give the same
        // order.
        val list = HealthCheckEngine.appendHistory(dir, health(ts = 20, ltft1 = null))
        assertEquals(listOf(20L, 10L), list.map { it.timestamp })
        val loaded = HealthCheckEngine.loadHistory(dir)
        assertEquals(list.map { it.timestamp }, loaded.map { it.timestamp })
        assertEquals(listOf("a b", "c d"), loaded[1].issuesRu)
        // A null LTFT must come back as null, not as zero.
        assertNull(loaded[0].ltftB1)
        assertEquals(2, dir.resolve("health_history.tsv").readLines().size)
        // 60 more checks make 62 in all; only the newest 50 are kept, and the newest timestamp is
        // 100 + 59 = 159.
        repeat(60) { HealthCheckEngine.appendHistory(dir, health(ts = 100L + it)) }
        HealthCheckEngine.loadHistory(dir).let { assertEquals(50, it.size); assertEquals(159L, it.first().timestamp) }
    }

    @Test
    fun vacuumLeakBranchesInOrder() {
        // Pairs the severity with the verdict so each case checks both.
        fun sev(idle: Double, at2500: Double) = PetrolDiagnostics.analyzeVacuumLeak(idle, at2500).let { it.severity to it.verdictRu }
        // Lean at idle and much less lean at 2500 rpm points to an intake air leak; 20/12 falls in
        // the same branch.
        assertEquals(2 to "Вероятен подсос воздуха во впуске", sev(14.0, 5.0))
        assertEquals(2 to "Вероятен подсос воздуха во впуске", sev(20.0, 12.0))
        // Both trims lean gives "lean in all modes", and so does 3/15, which is lean only at 2500
        // rpm.
        assertEquals(2 to "Бедная смесь во всех режимах", sev(12.0, 11.0))
        assertEquals(2 to "Бедная смесь во всех режимах", sev(3.0, 15.0))
        // −12 at idle is rich, with severity 1; 9/2 stays inside the normal branch.
        assertEquals(1 to "Богатая смесь", sev(-12.0, 0.0))
        assertEquals(0 to "Коррекции в норме (подсос не выявлен)", sev(9.0, 2.0))
    }

    @Test
    fun readinessDecodesTheWholeReplyAndRejectsOthers() {
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        // The bytes are 41 01 followed by A–D. A = 0x83 sets bit 7 (MIL on) and its low bits give
        // 3 DTCs. B = 0x17 marks the continuous monitors as supported, and bit 4 marks misfire
        // incomplete. C = 0x65 marks catalyst, EVAP and the O2 monitors as supported, with bit 7
        // clear, so EGR/VVT is unsupported. D = 0x21 marks catalyst and O2 sensors incomplete, so
        // EVAP is ready.
        val r = PetrolDiagnostics.decodeReadinessPid01(bytes(0x41, 0x01, 0x83, 0x17, 0x65, 0x21), "hex")!!
        assertTrue(r.milOn)
        assertEquals(3, r.dtcCount)
        assertEquals("hex", r.rawHex)
        val byName = r.monitors.associateBy { it.nameEn }
        assertFalse(byName.getValue("Misfire").ready)
        assertTrue(byName.getValue("Fuel system").ready)
        assertFalse(byName.getValue("Catalyst").ready)
        assertTrue(byName.getValue("EVAP system").supported && byName.getValue("EVAP system").ready)
        assertFalse(byName.getValue("O2 sensors").ready)
        assertFalse(byName.getValue("EGR / VVT").supported)
        // Only A–D without the 41 01 echo, a short reply and another PID are refused.
        assertNull(PetrolDiagnostics.decodeReadinessPid01(bytes(0x00, 0x07, 0x65, 0x00)))
        // The echo is there but only three data bytes follow, so the reply is refused.
        assertNull(PetrolDiagnostics.decodeReadinessPid01(bytes(0x41, 0x01, 0x00, 0x07, 0x65)))
        // PID 02 instead of 01 is refused even at full length.
        assertNull(PetrolDiagnostics.decodeReadinessPid01(bytes(0x41, 0x02, 0x00, 0x07, 0x65, 0x00)))
    }

    @Test
    fun powerBalanceFlagsOnlyAClearlyWeakCylinderAndCrankOrder() {
        // Builds one item per drop: cylinder i + 1, base 700 rpm, rpm while cut = 700 − drop.
        fun items(vararg drops: Int) = drops.mapIndexed { i, d -> PetrolDiagnostics.CylinderDropItem(i + 1, 700, 700 - d, d) }
        // Drops of 120, 110, 115 and 40 average 96.25, shown as 96. Cylinder 4 drops far less than
        // the others, so it is the weakest.
        PetrolDiagnostics.evaluatePowerBalance(items(120, 110, 115, 40)).let {
            assertEquals(4, it.weakestCylinder); assertTrue(it.verdictRu.contains("при среднем 96 об/м"))
        }
        // Neither a small spread (36, 36, 36, 0) nor a milder outlier (100, 90, 95, 70) names a
        // weak cylinder.
        assertNull(PetrolDiagnostics.evaluatePowerBalance(items(36, 36, 36, 0)).weakestCylinder)
        assertNull(PetrolDiagnostics.evaluatePowerBalance(items(100, 90, 95, 70)).weakestCylinder)
        assertEquals("Замер не выполнен.", PetrolDiagnostics.evaluatePowerBalance(emptyList()).verdictRu)

        // The voltages become samples 100 ms apart; no samples gives null.
        fun crank(vararg v: Double) = BatteryCrankAnalyzer.analyze(v.mapIndexed { i, x -> BatteryCrankAnalyzer.CrankSample(i * 100L, x) })
        assertNull(crank())
        // The drop runs from 12.6 V to the 9.2 V minimum, 3.4 V, which is severity 2.
        crank(12.6, 12.6, 9.2, 10.5, 14.1).let { assertEquals(2, it!!.severity); assertEquals(3.4, it.dropV, 1e-9) }
        // A 10.0 V minimum is severity 1, and the verdict prints the charging voltage after the
        // crank as 13.00 V.
        assertEquals(1, crank(12.6, 12.6, 10.0, 11.0, 12.0, 12.8, 13.0, 13.0)!!.severity)
        assertTrue(crank(12.6, 12.6, 10.0, 11.0, 12.0, 12.8, 13.0, 13.0)!!.verdictRu.contains("зарядка после пуска 13.00 В"))
        // A 10.8 V minimum followed by charging above 14 V is severity 0.
        assertEquals(0, crank(12.6, 12.5, 10.8, 14.2, 14.3)!!.severity)
    }

    @Test
    fun compareUsesInclusiveNormsAndDeltaFromBaseline() {
        val norms = ReferenceStandards.normsForEngine("VQ25DE")
        // A NaN in the baseline means there is no reference for that key.
        val base = ReferenceStandards.UserBaseline(BaselineMode.PETROL_IDLE, 1L, rpm = 650.0, ltftB1 = Double.NaN)
        val out = ReferenceStandards.compare(norms, mapOf("rpm" to 710.0, "maf" to 0.5, "ltft_b1" to 2.0, "battery" to Double.NaN), base)
            .associateBy { it.key }
        // The result keeps the norm order and has one row for every norm, even those with no
        // reading.
        assertEquals(norms.map { it.key }, out.keys.toList())
        // 710 is still OK and 711 is HIGH, so the upper bound is inclusive. The delta is 710 − 650
        // = 60.
        out.getValue("rpm").let { assertEquals(EvalState.OK, it.state); assertEquals(60.0, it.deltaFromUser!!, 1e-9) }
        assertEquals(EvalState.LOW, out.getValue("maf").state)
        // The baseline LTFT is NaN, so no delta is given.
        assertNull(out.getValue("ltft_b1").deltaFromUser)
        // A NaN reading and an absent key (inj_ms) both give UNKNOWN.
        assertEquals(EvalState.UNKNOWN, out.getValue("battery").state)
        assertEquals(EvalState.UNKNOWN, out.getValue("inj_ms").state)
        assertEquals(EvalState.HIGH, ReferenceStandards.compare(norms, mapOf("rpm" to 711.0), null).first().state)
        // Without a baseline there is no user reference value.
        assertNull(ReferenceStandards.compare(norms, mapOf("rpm" to 700.0), null).first().userRefValue)
        // In 2500 rpm mode the first VQ35DE norm spans 2400–2600.
        ReferenceStandards.normsForEngine("VQ35DE", BaselineMode.RPM_2500).first().let { assertEquals(2400.0 to 2600.0, it.min to it.max) }
    }

    @Test
    fun baselinesKeepOneLinePerModeInEnumOrder() {
        val dir = Files.createTempDirectory("baselines").toFile()
        // RPM_2500 is saved first, yet the file lists modes in enum order. The second PETROL_IDLE
        // save replaces the first, so there are two lines.
        ReferenceStandards.saveBaseline(dir, ReferenceStandards.UserBaseline(BaselineMode.RPM_2500, 5L, rpm = 2500.0))
        ReferenceStandards.saveBaseline(dir, ReferenceStandards.UserBaseline(BaselineMode.PETROL_IDLE, 6L, rpm = 690.0))
        ReferenceStandards.saveBaseline(dir, ReferenceStandards.UserBaseline(BaselineMode.PETROL_IDLE, 7L, rpm = 700.0, batteryV = 14.1))
        val loaded = ReferenceStandards.loadBaselines(dir)
        assertEquals(listOf(BaselineMode.PETROL_IDLE, BaselineMode.RPM_2500), loaded.map { it.mode })
        assertEquals(ReferenceStandards.UserBaseline(BaselineMode.PETROL_IDLE, 7L, rpm = 700.0, batteryV = 14.1), loaded[0])
        assertEquals(2, dir.resolve("reference_baselines.tsv").readLines().size)
    }

    @Test
    fun everySymptomTreeIsValidAndEachOutcomeIsReachableWithAKnownRoute() {
        // validate() returns a list of problems, which must be empty.
        assertEquals(emptyList<String>(), SymptomTrees.validate())
        assertEquals(4, SymptomTrees.all.size)
        for (tree in SymptomTrees.all) {
            // Collects every node id that some option leads to.
            val targets = tree.nodes.flatMap { n -> n.options.mapNotNull { it.nextNodeId } }.toSet()
            for (leaf in tree.nodes.filter { it.options.isEmpty() }) {
                // Each leaf must be reachable from an option, and any route it names must be in
                // Routes.all.
                assertTrue("${tree.id}/${leaf.id} unreachable", leaf.id in targets)
                leaf.actionRoute?.let { assertTrue("${tree.id}/${leaf.id}: $it", it in Routes.all) }
            }
        }
    }
}
