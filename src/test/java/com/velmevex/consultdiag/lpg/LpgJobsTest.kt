/*
 * Runs the LPG screen end to end on the demo car with Steps scripts and reads the results off the
 * screen text. valueAfter reads the text that follows a label, assertShows checks substrings, and
 * tap fires click actions directly. lpg() connects the demo, notes that moment in connectedAt, and
 * opens the LPG tile before each test's own steps. LpgBudgetJobTest restarts the app to check that
 * refuels, filter state and readings persist.
 */
package com.velmevex.consultdiag.lpg

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.settings.RestartableApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** The text after the first line equal to [label] that follows the line [from]. */
private fun Steps.valueAfter(label: String, from: String = "Режим топлива"): String {
    // Finds from, then the first label at or after it, and returns the next text. If label is
    // absent after from, the index lands so that from's own line is returned.
    val t = texts()
    val i = t.subList(t.indexOf(from), t.size).indexOf(label) + t.indexOf(from)
    return t[i + 1]
}

private fun Steps.assertShows(vararg values: String) = apply { values.forEach { assertTrue("\"$it\" missing:\n${screenText()}", screenText().contains(it)) } }

/** Jobs 31–34 and 36 on the demo car, from the LPG tile. */
@RunWith(RobolectricTestRunner::class)
class LpgJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var connectedAt = 0L

    private fun lpg(then: String = "") = Steps(compose).start().run("click:Демо")
        .also { connectedAt = System.currentTimeMillis() }.run("wait:2;click:ГБО / GasPro;wait:1;$then")

    /**
     * Takes the path after the first file line. If there is none, the test fails with the screen
     * text.
     */
    private fun Steps.shownFile() = File(texts().firstOrNull { it.startsWith("Файл: ") }?.substringAfter("Файл: ") ?: error(screenText()))

    /** A status message stays as a snackbar over the bottom buttons, so these taps go by the click action. */
    private fun Steps.tap(vararg texts: String) = apply {
        texts.forEach { t ->
            val m = hasText(t, substring = true) and hasClickAction()
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            // If no clickable node holds the text yet, each scrollable list in turn is scrolled to
            // it until one appears, with failures ignored. The click then goes through the OnClick
            // semantics action rather than a touch.
            for (i in lists.fetchSemanticsNodes().indices) if (compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()) runCatching { lists[i].performScrollToNode(m) }
            compose.onAllNodes(m)[0].apply { performScrollTo() }.performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
        }
    }

    @Test
    fun fuelModeAndLiveFuelMap() {
        val s = lpg("wait:2")
        // Just after connecting, the mode is undetermined and selection is automatic, while petrol
        // samples are already counted.
        assertEquals("Не определён", s.valueAfter("Сейчас"))
        assertEquals("Авто (по коррекциям LTFT)", s.valueAfter("Выбор режима"))
        assertTrue(s.screenText(), Regex("Бензин: [1-9]\\d* шт").containsMatchIn(s.screenText()))
        // A manual pick shows at once, and Auto hands the choice back to the trims.
        s.run("click:Газ (ГБО)")
        assertEquals("Газ (ГБО)", s.valueAfter("Сейчас"))
        assertEquals("Вручную: Газ (ГБО)", s.valueAfter("Выбор режима"))
        s.run("click:Авто")
        assertEquals("Авто (по коррекциям LTFT)", s.valueAfter("Выбор режима"))
        // With a petrol baseline saved on the CVT screen, the trims bring the mode back to petrol.
        s.run("back").tap("Вариатор CVT").run("wait:2").tap("Сохранить эталон").run("wait:1;back").tap("ГБО / GasPro").run("wait:2")
        assertEquals("Бензин", s.valueAfter("Сейчас"))
        // The demo car stands still from 11.5 s after connecting, so the ECM may clear its learning.
        s.wait((connectedAt + 12_000 - System.currentTimeMillis()).coerceAtLeast(0) / 1000.0)
        s.tap("Сбросить самообучение ECM")
        // The match is limited to nodes inside a dialog, so only the confirmation is pressed.
        compose.onAllNodes(hasText("Сбросить") and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.OnClick)
        s.run("wait:2").assertShows("Самообучение ECM сброшено")
    }

    @Test
    fun tuneWizardPhasesAndSnapshots() {
        val s = lpg("click:Начать настройку;wait:2")
        assertEquals("1. Эталон на бензине", s.valueAfter("Этап"))
        // Two saves give a count of 2 and a before/after comparison that reports no change.
        s.run("click:Сохранить снимок;click:Сохранить снимок")
        assertEquals("2", s.valueAfter("Сохранено снимков"))
        s.assertShows("Средняя Δ до / после", "Без изменений")
        s.run("click:Перейти к газу")
        assertEquals("2. Замер на газу", s.valueAfter("Этап"))
        // Cancelling and deleting the snapshots resets the phase and hides the comparison.
        s.run("click:Отменить настройку;click:Удалить снимки")
        assertEquals("Не запущен", s.valueAfter("Этап"))
        assertEquals("0", s.valueAfter("Сохранено снимков"))
        assertTrue(!s.screenText().contains("Средняя Δ до / после"))
        // Each phase lasts 120 s on the main looper's clock; the second one ends in a verdict.
        s.run("click:Начать настройку;wait:2;click:Перейти к газу")
        // Advancing the main looper by 125 s passes the 120 s gas phase.
        shadowOf(Looper.getMainLooper()).idleFor(125, TimeUnit.SECONDS)
        compose.waitForIdle()
        assertEquals("Готово", s.valueAfter("Этап"))
        s.assertShows("История настроек", "• ячеек ")
    }

    @Test
    fun exportsWriteFilesAndMarker() {
        // A marker with no recording running is refused with a message.
        val s = lpg("click:Метка в CSV;wait:1").assertShows("Запись CSV не идёт")
        val report = s.tap("Отчёт ГБО (HTML)").run("wait:1").shownFile()
        assertTrue(report.name, report.name.startsWith("gas_report_") && report.readText().contains("Отчёт по настройке ГБО"))
        // The tune CSV export is taken with the wizard running.
        val tune = s.tap("Начать настройку").run("wait:2").tap("CSV настройки").run("wait:1").shownFile()
        assertTrue(tune.name, tune.name.startsWith("gas_tune_") && tune.readText().startsWith("rpm_from,rpm_to"))
        s.tap("CSV карты газа").run("wait:1")
        val dir = tune.parentFile!!
        // The map export writes two files into the tune CSV's folder, told apart by their
        // prefixes.
        assertTrue(dir.list()!!.any { it.startsWith("gas_map_stag_") } && dir.list()!!.any { Regex("gas_map_\\d").containsMatchIn(it) })
        // With recording started, the same marker is accepted and reaches the log, which sits in
        // the same folder as the exports.
        s.run("back").tap("Запись данных", "Начать запись CSV-лога").run("back").tap("ГБО / GasPro", "Метка в CSV").run("wait:1")
            .assertShows("Метка добавлена")
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("nissan_diag_") && it.readText().contains("MARKER: событие водителя") })
    }

    @Test
    fun gasAdvisorsOnLiveData() {
        // Pressure 0.5 bar and a reducer at -15 °C raise three warnings, one quoting 0.50 bar.
        val s = lpg("type:Давление газа, бар=0.5;type:Редуктор, °C=-15;click:Сохранить показания")
        s.assertShows("Давление газа низкое", "Редуктор переохлаждён", "Низкое давление газа (0.50 бар)")
        // Typing part of a word finds the matching gas ECU error, listed as 4.
        s.run("type:Ошибка газового ЭБУ (код или слово)=форсунк").assertShows("4: Обрыв или КЗ газовой форсунки")
        // The demo's total trim stays above 0.1 %, so on gas the alert rises once it has lasted 2 s.
        s.run("type:Порог LTFT, %=0.1;type:Длительность, с=2;click:Сохранить порог обеднения;click:Газ (ГБО);wait:1")
        // After 1 s on gas, the 2 s duration has not yet passed; after 4 more seconds it has.
        assertEquals("нет", s.valueAfter("Обеднение на газу"))
        s.run("wait:4").assertShows("Обеднение на газу (подтверждено)")
        assertEquals("ДА", s.valueAfter("Обеднение на газу"))
    }
}

/**
 * Job 34. A class of its own, so it runs first in its test JVM: the settings DataStore is one per
 * process, and a save still pending when an earlier test ends is dropped with that test's main
 * looper and leaves every later save waiting.
 */
@RunWith(RobolectricTestRunner::class)
class LpgBudgetJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun budgetRefuelsAddDeleteRefuseAnEmptyAmountAndSurviveRestart() {
        // RestartableApp lets the test restart the app and read back what was saved.
        val app = RestartableApp(compose)
        val s = app.start().run(
            "click:Демо;wait:2;click:ГБО / GasPro;" +
                "type:Интервал, км=10000;click:Сохранить км;click:Фильтр заменён;" +
                "type:Давление газа, бар=1.2;type:Редуктор, °C=40;click:Сохранить показания;" +
                "type:Заправлено, л=40;type:Цена за л=25;click:Добавить заправку;" +
                "type:Заправлено, л=30;type:Цена за л=28;click:Добавить заправку"
        )
        assertEquals("2 / 70.0 л", s.valueAfter("Заправок / литров"))
        // 40 × 25 + 30 × 28 = 1840, and 1840 / 70 ≈ 26.29 a litre.
        assertEquals("1840 / 26.29 за л", s.valueAfter("Потрачено / средняя цена"))
        // Starting from the budget card avoids the runtime card's similar line.
        val costTwo = s.valueAfter("Стоимость км на газу факт / оценка", "Бюджет газа")
        assertEquals("only the runtime card's line is gas / petrol", 1, s.texts().count { it == "Стоимость км газ / бензин" })
        // The first Delete removes the 30 L refuel and leaves the 40 L one.
        compose.onAllNodes(hasText("Удалить"))[0].apply { performScrollTo() }.performClick()
        compose.waitForIdle()
        assertEquals("1 / 40.0 л", s.valueAfter("Заправок / литров"))
        assertNotEquals(costTwo, s.valueAfter("Стоимость км на газу факт / оценка", "Бюджет газа"))
        // With no litres typed, the refuel is refused and the count stays the same.
        s.run("type:Цена за л=30;click:Добавить заправку").assertShows("Укажите количество литров")
        assertEquals("1 / 40.0 л", s.valueAfter("Заправок / литров"))

        // After the restart, the remaining refuel with 1000 spent at 25.00, the reset filter
        // counter and the saved readings are all still shown.
        val r = app.restart().run("click:ГБО / GasPro;wait:2")
        assertEquals("1 / 40.0 л", r.valueAfter("Заправок / литров"))
        assertEquals("1000 / 25.00 за л", r.valueAfter("Потрачено / средняя цена"))
        assertEquals("0 из 10000 км (осталось 10000)", r.valueAfter("Фильтр: пробег на газу"))
        assertTrue(r.valueAfter("Замена по дате").contains("дн."))
        r.assertShows("1.20 бар", "40 °C", "Сохранены:")
    }
}
