/*
 * Exercises the live-data screens on the demo connection. demo() starts the app, connects in demo
 * mode and waits 2 s before each test. Values keep changing, so screen text is matched with
 * regexes, and the view model is read directly where trip state is not shown on screen.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live-data jobs on the demo car: dashboard, all sensors, charts, 0–100 timer, disconnect. */
@RunWith(RobolectricTestRunner::class)
class ConnectionDemoJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun demo() = Steps(compose).start().run("click:Демо;wait:2")

    @Test
    fun dashboardShowsChangingLiveValues() {
        val s = demo().run("click:Панель приборов;wait:2")
        val first = s.screenText()
        assertTrue(first, first.contains("ДЕМО") && first.contains("Подключено"))
        assertTrue(first, Regex("\\d+\nоб/мин").containsMatchIn(first))
        // Two pressures in MPa with two decimals each, the first one at least 1.00.
        assertTrue(first, Regex("[1-9]\\.\\d\\d МПа / \\d\\.\\d\\d МПа").containsMatchIn(first))
        assertTrue(first, Regex("\\d+\n°C\nМасло CVT").containsMatchIn(first))
        // The screen text two seconds later must differ, which shows the values are updating.
        assertNotEquals(first, s.run("wait:2").screenText())
    }

    @Test
    fun allSensorsFiltersBySearchAndChipAndOpensChart() {
        val s = demo().run("click:Все датчики;wait:2")
        val all = s.screenText()
        assertTrue(all, all.contains("Обороты двигателя") && Regex("\\d+ об/мин").containsMatchIn(all))
        // The activity's ViewModelProvider returns the view model the screens use, so its state
        // can be checked directly.
        val vm = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]
        // After the waits, elapsed trip time is at least 2 s. The reset must bring it back to 0 or
        // 1.
        assertTrue(vm.uiState.value.tripState.elapsedSec >= 2)
        s.run("click:Сброс расстояния")
        assertTrue(vm.uiState.value.tripState.elapsedSec <= 1)
        // Search keeps only sensors whose names contain the typed fragment. The CVT chip then
        // narrows the list to transmission sensors.
        val searched = s.run("type:Поиск=темп").screenText()
        assertTrue(searched, searched.contains("Температура ОЖ") && !searched.contains("Обороты двигателя"))
        val cvtOnly = s.run("click:Вариатор").screenText()
        assertTrue(cvtOnly, cvtOnly.contains("[NC] Температура CVTF") && !cvtOnly.contains("Температура ОЖ"))
        val chart = s.run("click:Температура CVTF;wait:1").screenText()
        assertTrue(chart, chart.contains("Показатели (Графики)") && Regex("Мин: [\\d.]+ .* Макс: [\\d.]+").containsMatchIn(chart))
        val vvt = s.run("back;click:Сканировать PID ECM (VVT);wait:4").screenText()
        // Each scan line shows the request, an arrow and the start of the reply.
        assertTrue(vvt, vvt.contains("221100 → 62 11 00") && vvt.contains("2101 → 61 01"))
        val plain = s.run("back;click:Показатели").screenText()
        assertTrue(plain, plain.contains("Выберите датчики для отображения"))
    }

    @Test
    fun accelerationTimerArmsAndResets() {
        val s = demo().run("click:Замер разгона;wait:1")
        compose.onNode(hasText("Старт") and hasClickAction()).performClick()
        // Armed while the demo car drives (1–11.5 s of each 25 s cycle): no run until it stops and moves off.
        val armed = s.run("wait:2").screenText()
        assertTrue(armed, armed.contains("Готов к старту") && !armed.contains("Замер идёт"))
        // Waiting 28 s covers a whole 25 s demo cycle, so the car stops, moves off again and a
        // 0–60 time gets recorded.
        val timed = s.run("wait:28").screenText()
        assertTrue(timed, Regex("Разгон 0 – 60 км/ч\n[1-9]\\.\\d\\d с").containsMatchIn(timed))
        assertTrue(s.run("click:Сброс всего").screenText().contains("Нажмите «Старт» при полной остановке"))
    }

    @Test
    fun disconnectReturnsToNotConnected() {
        // Disconnecting returns to the home screen with the connect button and no demo marker.
        val s = demo().run("click:Отключить;wait:1")
        val home = s.screenText()
        assertTrue(home, home.contains("Отключено") && home.contains("Подключить"))
        assertFalse(home, home.contains("ДЕМО"))
    }
}
