/*
 * Drives the app's screens on the demo car through Steps scripts of click, type and wait commands,
 * and checks that each screen shows what the analysis objects compute. Figures read off the
 * screen, such as the idle and 2500 rpm trims and the raw PID 01 reply, are fed back into
 * PetrolDiagnostics, so expected verdicts come from the same rules and are not hard-coded text.
 * State not printed in full, such as crank samples or the last health check, is read from the view
 * model the activity holds. The baseline test restarts the app so the saved baseline must come
 * back from storage.
 */
package com.velmevex.consultdiag.engine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.analysis.SymptomTrees
import com.velmevex.consultdiag.settings.RestartableApp
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Jobs 23, 29, 30 and 54 on the demo car (it drives from about 1 s to 11 s after connecting and
 * stands from 12 s to 26 s; the adapter reports 13.8 V throughout).
 */
@RunWith(RobolectricTestRunner::class)
class EngineAnalysisJobsTest {
    /**
     * An empty compose rule launches no activity of its own; the tests start the app through Steps
     * or RestartableApp.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * On failure the message carries the whole screen text, so the missing string can be looked
     * for in context.
     */
    private fun Steps.has(text: String) = screenText().let { assertTrue("\"$text\" missing:\n$it", it.contains(text)) }

    /** The text shown right after [label]. */
    private fun Steps.after(label: String): String = texts().let { it[it.indexOf(label) + 1] }

    /**
     * ViewModelProvider on the activity returns its activity-scoped DiagnosticViewModel, creating
     * it if none exists, so its flows can be read directly.
     */
    private fun Steps.vm() = ViewModelProvider(activity)[DiagnosticViewModel::class.java]

    @Test
    fun petrolVacuumReadinessCrankBalanceAndIdleTrim() {
        // The final 7 s wait leaves the crank capture time to collect its samples.
        val s = Steps(compose).start().run(
            "click:Демо;wait:2;click:ДВС / ХХ;click:Замер ХХ;click:Замер 2500;click:Обновить готовность;click:Тест АКБ при пуске;wait:7"
        )
        // The shown value ends in " %"; the suffix is dropped so the figure can be parsed as a
        // trim percentage.
        val idle = s.after("ХХ").removeSuffix(" %").toDouble()
        val at2500 = s.after("2500 об/мин").removeSuffix(" %").toDouble()
        // The verdict and detail are recomputed from the shown trims, so the screen must match the
        // rule for whatever the demo reported.
        PetrolDiagnostics.analyzeVacuumLeak(idle, at2500).let { s.has(it.verdictRu); s.has(it.detailRu) }

        // The screen shows the raw reply with a "HEX: " prefix; the space-separated hex pairs are
        // turned back into bytes for the decoder.
        val hex = s.texts().first { it.startsWith("HEX: 41 01 ") }.removePrefix("HEX: ")
        val readiness = PetrolDiagnostics.decodeReadinessPid01(hex.split(' ').map { it.toInt(16).toByte() }.toByteArray())!!
        s.has("MIL: не горит • DTC: 0")
        // Each monitor's status text must match its decoded state: not supported, ready, or not
        // ready.
        for (m in readiness.monitors) {
            assertEquals(m.nameRu, if (!m.supported) "не поддерживается" else if (m.ready) "готов" else "не готов", s.after(m.nameRu))
        }

        // The adapter reports a constant 13.8 V, so a single 13.8 V sample is expected to give the
        // same verdict as the whole capture.
        s.has(BatteryCrankAnalyzer.analyze(listOf(BatteryCrankAnalyzer.CrankSample(0, 13.8)))!!.verdictRu)
        // At least ten samples must have been captured during the wait.
        assertTrue(s.vm().crankResult.value!!.samples.size >= 10)

        // Starting the balance cuts cylinder 1 first; cancelling must bring back the intro text.
        s.run("wait:3;click:Запустить баланс;wait:1")
        s.has("Идёт замер: отключён цилиндр №1")
        s.run("click:Отменить баланс;wait:1")
        s.has("Поочерёдное отключение цилиндров")

        // The +20 step is chosen, then run; the ECU status line must report the new idle target.
        s.run("click:ХХ +20;wait:0.5;click:Выполнить;wait:1.5")
        s.has("Статус ЭБУ: Целевые обороты ХХ: +20 об/мин")
    }

    @Test
    fun healthCheckGivesScoreVerdictIssuesAndAHistoryLine() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Экспресс-ТО;click:Запустить экспресс;wait:5")
        val r = s.vm().latestHealthCheck.value!!
        // The demo car reports one DTC and seven readiness monitors.
        assertEquals(1, r.dtcCount)
        assertEquals(7, r.readinessTotal)
        s.has("Оценка: ${r.score} / 100")
        s.has(r.verdictRu)
        // Each issue is shown as a bullet line.
        r.issuesRu.forEach { s.has("• $it") }
        s.has("История проверок и тренды (1)")
        // The check is appended to the history file under logs, and `single` requires exactly one
        // entry after this one run.
        val saved = HealthCheckEngine.loadHistory(File(s.activity.getExternalFilesDir(null), "logs")).single()
        assertEquals(listOf(r.timestamp, r.score, r.issuesRu), listOf(saved.timestamp, saved.score, saved.issuesRu))
    }

    @Test
    fun baselineFromLiveIsListedAndSurvivesRestart() {
        // RestartableApp is used so that restart() can reopen the app later in the test.
        val app = RestartableApp(compose)
        val s = app.start().run("click:Демо;wait:2;click:Эталоны / Норма;wait:2;click:Снять эталон;wait:1")
        s.has("Эталон «Бензин — ХХ (P/N, прогрет)» сохранён")
        val b = s.vm().userBaselines.value.single()
        assertEquals(ReferenceStandards.BaselineMode.PETROL_IDLE, b.mode)
        // The baseline must carry a live CVT pressure, since this screen reads it.
        assertNotNull("CVT pressure is live on this screen", b.cvtSecMpa)
        val shown = listOf(
            ReferenceStandards.formatValue(b.rpm, "об/м"), ReferenceStandards.formatValue(b.ltftB1, "%"),
            ReferenceStandards.formatValue(b.cvtTempC, "°C"), ReferenceStandards.formatValue(b.batteryV, "В")
        )
        // Each baseline value is shown after "Мой эталон:" in the format ReferenceStandards uses.
        shown.forEach { s.has("Мой эталон: $it") }

        // After the restart the demo is not started again, so the values shown can only come from
        // the stored baseline.
        val again = app.restart().run("click:Эталоны / Норма;wait:1")
        shown.forEach { again.has("Мой эталон: $it") }
    }

    @Test
    fun symptomTreeWalkedToItsEndOpensTheRouteItNames() {
        // The leaf the P0420 tree reaches when the user answers that the code was never scanned.
        val leaf = SymptomTrees.byId("p0420_catalyst")!!.node("scan")!!
        val s = Steps(compose).start().run("click:Что проверить;click:Ошибка катализатора P0420;click:Нет, только предположение")
        s.has(leaf.recommendationRu!!)
        s.has("коды неисправностей (Mode 03) не прочитаны")
        // The leaf names the "dtc" route, and its button must open the DTC screen with its scan
        // button.
        assertEquals("dtc", leaf.actionRoute)
        s.run("click:Открыть раздел проверки")
        s.has("Ошибки (DTC)")
        s.has("Сканировать")
    }
}
