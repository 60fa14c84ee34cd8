/*
 * Plain JVM tests of four pure helpers: loading one CSV column, replay index math, the trigger
 * engine and PDF text layout. Only the trigger test carries state from one call to the next, in
 * the engine's cooldowns.
 */
package com.velmevex.consultdiag.logs

import com.velmevex.consultdiag.analysis.PdfLayout
import com.velmevex.consultdiag.analysis.ReplayMath
import com.velmevex.consultdiag.analysis.TriggerConditions
import com.velmevex.consultdiag.analysis.TriggerLogEngine
import com.velmevex.consultdiag.data.LogSeriesLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** LogSeriesLoader, ReplayMath, TriggerLogEngine and PdfLayout. */
class LogRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun logSeriesLoaderReadsOneColumnOnlyFromLogsAndSaysWhatIsMissing() {
        val logs = tmp.newFolder("logs")
        val csv = File(logs, "a.csv").apply {
            writeText("timestamp,RPM,event\nt1,700,\nt2,,MARKER: m\n\nt3,900,\nt4,x,\n" + (1..10).joinToString("") { "t,$it,\n" })
        }
        // Column lookup ignores case, so rpm finds RPM. Only 700, 900 and 1 to 10 parse, giving 12
        // rows. Cutting 12 rows to 4 points keeps indices 0, 3, 6 and 9, which hold 700, 2, 5 and
        // 8.
        val s = LogSeriesLoader.loadSeries(logs, csv.path, "rpm", 4).getOrThrow()
        assertEquals(12, s.rows)
        assertEquals(listOf(700f, 2f, 5f, 8f), s.values)
        assertEquals(csv.canonicalPath, s.filePath)

        val sibling = File(tmp.newFolder("logs2"), "b.csv").apply { writeText("rpm\n1\n") }
        fun error(path: String, column: String) = LogSeriesLoader.loadSeries(logs, path, column).exceptionOrNull()?.message
        // A file in a sibling folder and a ../ path out of logs both read as not found.
        assertEquals("Файл лога не найден", error(sibling.path, "rpm"))
        assertEquals("Файл лога не найден", error(File(logs, "../logs2/b.csv").path, "rpm"))
        assertEquals("Колонка speed не найдена в логе", error(csv.path, "speed"))
        assertEquals("В колонке event нет числовых значений", error(csv.path, "event"))
    }

    @Test
    fun replayMathClampsPositionsWindowsAndMarkers() {
        // Progress maps onto indices 0 to size − 1. For 11 rows, 0.34 lands on 3 and values above
        // 1 clamp to 10. NaN or an empty list gives 0.
        assertEquals(3, ReplayMath.indexForProgress(11, 0.34f))
        assertEquals(10, ReplayMath.indexForProgress(11, 7f))
        assertEquals(0, ReplayMath.indexForProgress(11, Float.NaN))
        assertEquals(0, ReplayMath.indexForProgress(0, 0.5f))
        val values = (0 until 100).map { it.toFloat() }
        // A 10-wide window at 98 shifts back to 90..99, and at 50 it covers 45..54. A list shorter
        // than the window comes back whole.
        assertEquals((90 until 100).map { it.toFloat() }, ReplayMath.window(values, 98, 10))
        assertEquals((45 until 55).map { it.toFloat() }, ReplayMath.window(values, 50, 10))
        assertEquals(listOf(1f, 2f), ReplayMath.window(listOf(1f, 2f), 1, 10))
        assertEquals(4.5, ReplayMath.timeSecAt(3, 1.5), 1e-9)
        assertEquals(0.0, ReplayMath.timeSecAt(3, Double.NaN), 1e-9)
        // Markers at 2 and 6 are equally near 4, and the earlier one wins.
        assertEquals(2 to "a", ReplayMath.nearestMarker(listOf(2 to "a", 6 to "b"), 4))
        assertNull(ReplayMath.nearestMarker(emptyList(), 4))
    }

    @Test
    fun triggerEngineFiresTheFirstCrossedPresetOnceACooldown() {
        val engine = TriggerLogEngine()
        val demo = mapOf("cvt_temp" to 78.0, "ect" to 87.0, "ltft_b1" to 2.3, "misfires" to 3.0)
        assertNull(engine.check(TriggerConditions.presets, demo, false, 0))
        assertNull(engine.check(TriggerConditions.presets, demo + ("misfires" to 5.0), false, 0))
        val hot = demo + ("misfires" to 6.0) + ("ect" to 109.0)
        // Misfires 6 and ect 109 cross two presets. engine_overheat comes first and cools down
        // from 1000 ms.
        assertEquals("engine_overheat", engine.check(TriggerConditions.presets, hot, false, 1_000)?.id)
        assertNull(engine.check(TriggerConditions.presets, hot, true, 2_000))
        // With overheat cooling down, the next crossed preset fires. With the third argument true,
        // nothing fired.
        assertEquals("misfire", engine.check(TriggerConditions.presets, hot, false, 2_000)?.id)
        assertNull(engine.check(TriggerConditions.presets, hot, false, 120_999))
        // The cooldown is 120 000 ms, so overheat fires again first at 1000 + 120 000.
        assertEquals("engine_overheat", engine.check(TriggerConditions.presets, hot, false, 121_000)?.id)
        // Missing keys cross nothing, so only rich fires.
        assertEquals("rich", engine.check(TriggerConditions.presets, mapOf("ltft_b1" to -15.5), false, 0)?.id)
    }

    @Test
    fun pdfLayoutWrapsPaginatesAndCleansText() {
        assertEquals(89, PdfLayout.charsPerLine(595, 40, 10.5f))
        // Margins wider than the page still leave 8 characters.
        assertEquals(8, PdfLayout.charsPerLine(100, 80, 10f))
        assertEquals(listOf("Давление", "PRI 0.52", "МПа"), PdfLayout.wrap("Давление PRI 0.52 МПа", 8))
        assertEquals(listOf("ABCDE", "FGH"), PdfLayout.wrap("ABCDEFGH", 5))

        val lines = listOf(PdfLayout.Line("a"), PdfLayout.Line("Раздел", bold = true), PdfLayout.Line("b"), PdfLayout.Line("c"))
        // The bold heading would end page 1, so it moves to page 2 together with the line after
        // it.
        assertEquals(listOf(listOf("a"), listOf("Раздел", "b"), listOf("c")),
            PdfLayout.paginate(lines, 2).map { page -> page.map { it.text } })
        assertEquals(emptyList<List<PdfLayout.Line>>(), PdfLayout.paginate(emptyList(), 2))
        // No lines still count as 1 page, though paginate returns none.
        assertEquals(1, PdfLayout.pageCount(emptyList(), 43))
        assertEquals(3, PdfLayout.pageCount(lines, 2))
        assertEquals(2, PdfLayout.pageCount(List(44) { PdfLayout.Line("x") }, 43))
        // Tab and newline stay, while NUL, DEL and ESC are dropped.
        assertEquals("a\tb\nc", PdfLayout.sanitize("a\tb\u0000\nc\u007F\u001B"))
    }
}
