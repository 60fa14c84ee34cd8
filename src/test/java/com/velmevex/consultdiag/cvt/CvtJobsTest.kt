/*
 * Runs the CVT screens end to end on the demo adapter. Each test opens MainActivity itself,
 * connects through the Демо tile and records the connection time. Steps are then timed against the
 * simulator's drive-then-stand schedule through untilSim. Taps go through press, and checks read
 * the flat screen text with valueAfter and has, or read DiagnosticViewModel directly. Every
 * activity opened is kept in opened and destroyed in close after the test.
 */
package com.velmevex.consultdiag.cvt

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.MainActivity
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.protocol.DiagScriptedElm
import com.velmevex.consultdiag.protocol.NissanConsultProtocol
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import com.velmevex.consultdiag.viewmodel.restoreAllCylinders
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Jobs 17–22 on the demo car. The simulator drives from 1.3 s to 11.3 s after connecting and stands
 * still from 11.5 s to 26 s, so a write that needs a standing car is refused first and then
 * repeated once the car stops.
 */
@RunWith(RobolectricTestRunner::class)
class CvtJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Wall-clock time of the demo connection, set by connect and measured from by untilSim.
     */
    private var connectedAt = 0L
    private val opened = ArrayList<ActivityController<MainActivity>>()

    /** Opens the app; every activity opened is closed after the test, so none is left composing. */
    private fun open(): Steps {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants every manifest permission, as Steps.start does, so no prompt covers the screens.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
        // Steps.start is bypassed so the controller can be tracked here. The returned Steps has
        // activity set, but not controller.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        opened += c
        compose.waitForIdle()
        return Steps(compose).also { it.activity = c.get() }
    }

    @After
    fun close() {
        // A teardown that fails does not stop the others from being torn down.
        opened.forEach { c -> runCatching { c.pause().stop().destroy() } }
    }

    private fun connect(s: Steps, then: String): Steps {
        s.run("click:Демо")
        // Recorded right after the Демо click returns, before the settling wait.
        connectedAt = System.currentTimeMillis()
        // Two seconds let the connection settle before the caller's steps run.
        return s.run("wait:2;$then")
    }

    /** Waits until the simulator has run [sec] seconds since the demo connection. */
    private fun Steps.untilSim(sec: Double): Steps {
        // Seconds still to go. For example, if the connection was 3.2 s ago and sec is 12.5, 9.3 s
        // are left. If that moment has passed, nothing is waited.
        val left = (connectedAt + (sec * 1000).toLong() - System.currentTimeMillis()) / 1000.0
        if (left > 0) wait(left)
        return this
    }

    /**
     * Taps the button whose whole text is [text]. A snackbar left on screen is let time out first
     * (its timer runs on the Compose test clock), so it does not take the tap.
     */
    private fun press(text: String, inDialog: Boolean = false, index: Int = 0) {
        // This advance runs on every press, so each press also moves every Compose timer on by
        // five seconds.
        compose.mainClock.advanceTimeBy(5_000)
        // Only a clickable node whose whole text equals [text] matches, so longer labels that
        // contain it are left out.
        val matcher = hasText(text) and hasClickAction()
        // In a dialog, only nodes under a dialog count. index picks among equal buttons, so index
        // 1 is the second Отключить row.
        val node = compose.onAllNodes(if (inDialog) matcher and hasAnyAncestor(isDialog()) else matcher)[index]
        // Dialog buttons are not scrolled to.
        if (!inDialog) node.performScrollTo()
        node.performClick()
        compose.waitForIdle()
    }

    /** The text right after the first line equal to [label]. */
    private fun Steps.valueAfter(label: String, offset: Int = 1): String {
        val lines = texts()
        // indexOf needs an exact line match. offset reaches later lines of the same row, as the
        // misfire checks do with 3 and 4.
        val i = lines.indexOf(label)
        assertTrue("\"$label\" not on screen:\n${lines.joinToString("\n")}", i >= 0)
        return lines[i + offset]
    }

    private fun Steps.has(text: String) = assertTrue("\"$text\" not on screen:\n${screenText()}", screenText().contains(text))

    private fun Steps.vm() = ViewModelProvider(activity)[DiagnosticViewModel::class.java]

    /**
     * Current month as yyyy-MM in the US locale, the form expected on the stats screen and in the
     * TSV lines.
     */
    private val month get() = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    @Test
    fun cvtMonitorShowsLiveDataBaselinePassportDtcsAndSettings() {
        val s = connect(open(), "click:Вариатор CVT;wait:3")
        // Live values are checked only by format, since the demo's numbers vary.
        assertTrue(s.valueAfter("Температура масла CVT").matches(Regex("\\d+\\.\\d °C")))
        assertTrue(s.valueAfter("Давление PRI").matches(Regex("\\d\\.\\d\\d МПа")))
        assertTrue(s.valueAfter("Давление SEC").matches(Regex("\\d\\.\\d\\d МПа")))

        // Saving a baseline adds delta rows for PRI and SEC pressure. Deleting it brings back the
        // not-saved text.
        press("Сохранить эталон")
        s.run("wait:1").has("Эталон сохранён")
        s.has("Δ PRI, МПа")
        assertTrue(s.valueAfter("Δ SEC, МПа").matches(Regex("[+-]\\d\\.\\d\\d")))
        press("Удалить эталон")
        s.has("Эталон не сохранён")

        // After several seconds connected the thermal passport total is not zero, and resetting
        // returns it to 0 с.
        assertFalse(s.valueAfter("Всего") == "0 с")
        press("Сбросить термопаспорт")
        assertEquals("0 с", s.valueAfter("Всего"))

        press("Проверить CVT")
        s.run("wait:1").has("CVT: Ответ получен")
        s.has("Ошибок вариатора не обнаружено.")

        // The ABS speed source is checked both as the selected option and in the saved settings.
        press("Система ABS")
        s.run("wait:1")
        compose.onNode(hasText("Система ABS") and hasClickAction()).assertIsSelected()
        assertEquals(SpeedSource.ABS, s.vm().appSettings.value.speedSource)
        // Voice warnings start on, so the first press turns them off and the second turns them
        // back on.
        press("Голосовые предупреждения")
        s.run("wait:1")
        compose.onNode(hasText("Голосовые предупреждения") and isToggleable()).assertIsOff()
        press("Голосовые предупреждения")
        s.run("wait:1")
        compose.onNode(hasText("Голосовые предупреждения") and isToggleable()).assertIsOn()
        press("ЭБУ двигателя (ECM)")
        s.run("wait:1")

        press("Статистика по месяцам")
        s.run("wait:1").has("Статистика CVT по месяцам")
        s.has(month)
    }

    @Test
    fun oilCounterResetAndEngineBrakingAreSentAndAnswered() {
        val s = connect(open(), "click:Вариатор CVT;wait:2")
        // The first reset comes before 11.3 s while the demo is still driving. The write is
        // refused and the counter keeps 42680.
        assertEquals("42680 / 210000", s.valueAfter("Старение масла CVTF"))
        press("Сбросить счётчик масла CVT")
        press("Сбросить", inDialog = true)
        s.run("wait:1").has("Сброс счётчика старения CVTF заблокировано: автомобиль движется (")
        assertEquals("42680 / 210000", s.valueAfter("Старение масла CVTF"))

        // The +1 press sets engine braking to level 1. The reply shows in the status line and on
        // the card.
        press("+1")
        s.run("wait:2").has("Торможение двигателем CVT: уровень 1")
        s.has("Торможение двигателем: уровень 1")

        press("Обучение ХХ (Idle Air Volume Learning)")
        press("Отмена", inDialog = true)
        assertEquals("cancel sends nothing", "", s.run("wait:1").vm().ecuTrimStatus.value)

        // At 12.5 s the simulator is standing, so the repeated reset succeeds and the counter
        // drops to 0.
        s.untilSim(12.5)
        press("Сбросить счётчик масла CVT")
        press("Сбросить", inDialog = true)
        s.run("wait:2").has("Счётчик старения CVTF сброшен")
        assertEquals("0 / 210000", s.valueAfter("Старение масла CVTF"))
        press("Обучение ХХ (Idle Air Volume Learning)")
        press("Выполнить", inDialog = true)
        s.run("wait:1").has("Обучение ХХ (IAVL) выполнено")
    }

    /** "Обороты: 667 (мин. 667) • …" → 667. */
    private fun Steps.balanceRpm() = Regex("Обороты: (\\d+)").find(screenText())!!.groupValues[1].toInt()

    @Test
    fun cuttingCylinderTwoDropsRpmAndRestoreAllBringsItBack() {
        val s = connect(open(), "click:Вариатор CVT;wait:1")
        press("Баланс цилиндров")
        // Index 1 is the second Отключить button, the one that cylinder 2 is expected to follow.
        press("Отключить", inDialog = true, index = 1)
        s.run("wait:1").has("Отключение цилиндров заблокировано: автомобиль движется (")
        assertFalse(s.screenText().contains("Цилиндр 2 — отключён"))

        // Standing still from 11.5 s, so the same cut is accepted this time.
        s.untilSim(12.5)
        press("Отключить", inDialog = true, index = 1)
        s.run("wait:2").has("Цилиндр 2 — отключён")
        // Idle is 675–765 rpm (1825–1915 in a throttle blip); cylinder 2 off takes 95 rpm away.
        val cut = s.balanceRpm()
        // Each range is the idle or blip range less 95 rpm. Idle 675–765 becomes 580–670, and blip
        // 1825–1915 becomes 1730–1820.
        assertTrue("$cut", cut in 580..670 || cut in 1730..1820)

        // A restore that the ECM does not confirm keeps cylinder 2 listed as off and says why.
        runBlocking { s.vm().restoreAllCylinders(NissanConsultProtocol(DiagScriptedElm { "NO DATA" })) }
        assertEquals(setOf(1), s.vm().disabledCylinders.value)
        assertEquals("ECM не выполнил отключение цилиндров: нет ответа", s.vm().statusMessage.value)

        // The real restore through the dialog brings the rpm back inside the idle or blip range
        // and empties the set.
        press("Включить все", inDialog = true)
        s.run("wait:2")
        assertFalse(s.screenText().contains("Цилиндр 2 — отключён"))
        val restored = s.balanceRpm()
        assertTrue("$restored", restored in 675..765 || restored in 1825..1915)
        assertTrue(s.vm().disabledCylinders.value.isEmpty())

        // Closing the dialog with a cylinder still off turns it back on.
        press("Отключить", inDialog = true, index = 1)
        s.run("wait:2").has("Цилиндр 2 — отключён")
        press("Закрыть", inDialog = true)
        s.run("wait:2")
        assertTrue(s.vm().disabledCylinders.value.isEmpty())
    }

    @Test
    fun tripComputerCountsResetsAndKeepsTotalsOverRestart() {
        val s = connect(open(), "click:Вариатор CVT")
        // The trip is reset while the car is still at the start of its drive, so both counters
        // read zero.
        press("Сбросить поездку")
        assertEquals("0.0 км", s.valueAfter("Пробег"))
        assertEquals("0 с", s.valueAfter("Время в пути"))

        // By 11.8 s the simulator has driven from 1.3 s to 11.3 s, which is enough to show 0.1 km.
        s.untilSim(11.8)
        assertEquals("0.1 км", s.valueAfter("Пробег"))
        // The instantaneous consumption must end with a non-zero litres-per-hour figure.
        assertTrue(s.valueAfter("Мгновенный расход").matches(Regex(".* • [1-9]\\.\\d\\d л/ч")))
        val before = s.vm().uiState.value.tripState
        assertTrue(before.usedFuelL > 0.0)

        // Closing the app while connected, then opening it again.
        opened.removeAt(0).pause().stop().destroy()
        Thread.sleep(500)
        val r = open().run("wait:1;click:Вариатор CVT")
        val after = r.vm().uiState.value.tripState
        // Distance must survive the restart exactly, while used fuel may only grow.
        assertEquals(before.distanceKm, after.distanceKm, 0.001)
        assertTrue(after.usedFuelL >= before.usedFuelL)
        assertEquals("0.1 км", r.valueAfter("Пробег"))
        press("Сбросить поездку")
        assertEquals("0.0 км", r.valueAfter("Пробег"))
    }

    @Test
    fun monthlyStatsShowTheCurrentMonthAndClearWithConfirm() {
        val s = connect(open(), "click:Статистика CVT;wait:3")
        s.has(month)
        assertTrue(s.screenText(), s.screenText().contains(Regex("Макс T: \\d+\\.\\d °C")))

        // The monthly stats file kept under the app's external files directory.
        val file = File(ApplicationProvider.getApplicationContext<Application>().getExternalFilesDir(null), "logs/cvt_monthly_stats.tsv")
        // After going back and disconnecting, the file must hold a line for the current month.
        s.run("back;click:Отключить;wait:1")
        assertTrue(file.readLines().any { it.startsWith("$month\t") })

        s.run("click:Статистика CVT")
        // Clearing needs the dialog's confirm, and then both the screen data and the file are
        // gone.
        press("Очистить")
        press("Удалить", inDialog = true)
        s.has("Пока нет накопленных данных")
        assertFalse(file.exists())
    }

    @Test
    fun misfiresShowCylinderThreeLeadingAndP0303() {
        // The tile is matched by a substring of its text.
        val s = connect(open(), "click:Пропуски зажиг;wait:3")
        s.has("Макс: Цил. #3")
        s.has("P0303")
        // The third line after a cylinder label holds a number: at least 2 for cylinder 3 and 0
        // for the others. The fourth line holds the history count.
        assertTrue(s.valueAfter("Цилиндр 3", 3).toInt() >= 2)
        assertTrue(s.valueAfter("Цилиндр 3", 4).removePrefix("История (EWMA): ").toInt() >= 14)
        for (c in listOf("Цилиндр 1", "Цилиндр 2", "Цилиндр 4")) assertEquals("0", s.valueAfter(c, 3))

        press("Проверить DTC P030x")
        s.run("wait:1").has("P0303 (Ожидающая (Mode 07)) — Пропуски зажигания в цилиндре 3")
        // The ECM entry of the scan report must hold exactly one code, P0303.
        assertEquals(listOf("P0303"), s.vm().dtcScanReport.value[EcuModule.ECM]!!.codes.map { it.code })

        // A session reset first shows the no-data text, then two seconds of demo data put cylinder
        // 3 back on top.
        press("Сброс сессии")
        s.has("НЕТ ДАННЫХ")
        s.run("wait:2").has("Макс: Цил. #3")
    }

    @Test
    fun writesWithoutConnectionGiveTheAppsMessage() {
        // No connection is made, so every write must be refused.
        val s = open().run("click:Вариатор CVT")
        for (button in listOf("Сбросить счётчик масла CVT", "Баланс цилиндров", "+1")) {
            // The buttons that write to the car are disabled without an adapter.
            compose.onNode(hasText(button) and hasClickAction()).assertIsNotEnabled()
        }
        val vm = s.vm()
        // The view model calls are also refused directly, each with the same message. The status
        // is cleared before each call, so an earlier message cannot satisfy the check.
        for (write in listOf({ vm.resetCvtOilCounter() }, { vm.setCvtEngineBraking(1) }, { vm.toggleCylinderCutout(1) }, { vm.restoreAllCylinders() })) {
            vm.clearStatusMessage()
            write()
            assertEquals("Нет подключения к адаптеру", vm.statusMessage.value)
        }
    }
}
