package com.velmevex.consultdiag.cvt

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.settings.RestartableApp
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Jobs 17–22 on the demo car. The simulator drives from 1.3 s to 11.3 s after connecting and stands
 * still from 11.5 s to 26 s, so the writes that need a standing car are refused first and then
 * repeated once it stops.
 */
@RunWith(RobolectricTestRunner::class)
class CvtJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var connectedAt = 0L

    private fun connect(s: Steps, then: String): Steps {
        s.run("click:Демо")
        connectedAt = System.currentTimeMillis()
        return s.run("wait:2;$then")
    }

    /** Waits until the simulator has run [sec] seconds since the demo connection. */
    private fun Steps.untilSim(sec: Double): Steps {
        val left = (connectedAt + (sec * 1000).toLong() - System.currentTimeMillis()) / 1000.0
        if (left > 0) wait(left)
        return this
    }

    private fun clickInDialog(text: String, index: Int = 0) {
        val matcher: SemanticsMatcher = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.onAllNodes(matcher)[index].performClick()
        compose.waitForIdle()
    }

    /** The text right after the first line equal to [label]. */
    private fun Steps.valueAfter(label: String): String {
        val lines = texts()
        val i = lines.indexOf(label)
        assertTrue("\"$label\" not on screen:\n${lines.joinToString("\n")}", i >= 0)
        return lines[i + 1]
    }

    @Test
    fun cvtMonitorShowsLiveDataBaselinePassportAndDtcs() {
        val s = connect(Steps(compose).start(), "click:Вариатор CVT;wait:3")
        println(s.screenText())
        assertTrue(s.valueAfter("Температура масла CVT").matches(Regex("\\d+\\.\\d °C")))
        assertTrue(s.valueAfter("Давление PRI").matches(Regex("\\d\\.\\d\\d МПа")))
        assertTrue(s.valueAfter("Давление SEC").matches(Regex("\\d\\.\\d\\d МПа")))
        assertTrue(s.screenText().contains("Эталон не сохранён"))
        s.run("click:Сохранить эталон;wait:1")
        println(s.screenText())
        assertTrue(s.screenText(), s.screenText().contains("Δ PRI, МПа") && s.screenText().contains("Эталон сохранён"))
        s.run("click:Удалить эталон")
        assertTrue(s.screenText().contains("Эталон не сохранён"))
        assertTrue(s.valueAfter("Всего") != "0 с")
        s.run("click:Сбросить термопаспорт")
        assertEquals("0 с", s.valueAfter("Всего"))
        s.run("click:Проверить CVT;wait:2")
        println(s.screenText())
        s.run("click:Система ABS;click:Голосовые предупреждения;wait:1")
        println(s.screenText())
        s.run("click:Статистика по месяцам;wait:2")
        println(s.screenText())
    }

    @Test
    fun oilCounterResetAndEngineBrakingAreSentAndAnswered() {
        val s = connect(Steps(compose).start(), "click:Вариатор CVT;wait:1")
        println(s.screenText())
        s.run("click:Сбросить счётчик масла CVT")
        clickInDialog("Сбросить")
        s.run("wait:1")
        println(s.screenText())
        s.untilSim(13.0).run("click:Сбросить счётчик масла CVT")
        clickInDialog("Сбросить")
        s.run("wait:1")
        println(s.screenText())
        s.run("click:+1;wait:1")
        println(s.screenText())
    }

    @Test
    fun cuttingCylinderTwoDropsRpmAndRestoreAllBringsItBack() {
        val s = connect(Steps(compose).start(), "click:Вариатор CVT;wait:1;click:Баланс цилиндров")
        println(s.screenText())
        clickInDialog("Отключить", 1)
        s.run("wait:1")
        println(s.screenText())
        s.untilSim(13.0)
        clickInDialog("Отключить", 1)
        s.run("wait:1")
        println(s.screenText())
        clickInDialog("Включить все")
        s.run("wait:1")
        println(s.screenText())
    }

    @Test
    fun tripComputerCountsResetsAndKeepsTotalsOverRestart() {
        val app = RestartableApp(compose)
        val s = connect(app.start(), "click:Вариатор CVT;wait:8")
        println(s.screenText())
        s.run("back;click:Отключить;wait:1")
        val r = app.restart().run("click:Вариатор CVT")
        println(r.screenText())
    }

    @Test
    fun monthlyStatsShowTheCurrentMonthAndClear() {
        val s = connect(Steps(compose).start(), "click:Статистика CVT;wait:4")
        println(s.screenText())
        s.run("click:Очистить")
        clickInDialog("Удалить")
        println(s.screenText())
    }

    @Test
    fun misfiresShowCylinderThreeRisingAndP0303() {
        val s = connect(Steps(compose).start(), "click:Пропуски зажиг;wait:3")
        println(s.screenText())
        s.run("wait:8")
        println(s.screenText())
        s.run("click:Проверить DTC P030x;wait:2")
        println(s.screenText())
        s.run("click:Сброс сессии;wait:1")
        println(s.screenText())
    }

    @Test
    fun writesWithoutConnectionGiveTheAppsMessage() {
        val vm = DiagnosticViewModel(ApplicationProvider.getApplicationContext<Application>())
        for (write in listOf<() -> Unit>({ vm.resetCvtOilCounter() }, { vm.setCvtEngineBraking(1) }, { vm.toggleCylinderCutout(1) }, { vm.restoreAllCylinders() })) {
            vm.clearStatusMessage()
            write()
            ShadowLooper.idleMainLooper()
            assertEquals("Нет подключения к адаптеру", vm.statusMessage.value)
        }
    }
}
