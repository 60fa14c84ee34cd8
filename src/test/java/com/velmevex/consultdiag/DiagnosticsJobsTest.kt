/*
 * Runs the diagnostic jobs on the demo connection: scanning and clearing trouble codes, the freeze
 * frame, ECU identifiers, and the adapter terminal with its CAN monitor. has fails with the whole
 * screen text when a fragment is missing. Several waits are timed against the demo car's drive and
 * stand phases.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13–16 in demo: DTC scan and clear, freeze frame, ECU identifiers, terminal and CAN monitor. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The failure message carries the missing fragment and the full screen text.
     */
    private fun Steps.has(text: String) = screenText().let { assertTrue("\"$text\" missing:\n$it", it.contains(text)) }

    @Test
    fun dtcScanListsP0303WithAReportLinePerModule() {
        val s = Steps(compose).start()
        s.run("click:Ошибки (DTC)")
        s.has("Адаптер не подключён")
        // Before connecting, the scan button is disabled. Calling the view model directly tests
        // the connection check inside the scan itself.
        compose.onNode(hasText("Сканировать") and hasClickAction()).assertIsNotEnabled()
        ViewModelProvider(s.activity)[DiagnosticViewModel::class.java].scanAllDtcs()
        s.run("wait:0.5")
        s.has("Нет подключения к адаптеру")

        s.run("click:Демо;wait:2;click:Сканировать;wait:3")
        s.has("P0303")
        s.has("Пропуски зажигания в цилиндре 3")
        for (line in listOf("ECM: ответ получен", "CVT: ответ получен", "ABS: ответ получен", "SRS: ответ получен", "BCM: ответ получен")) s.has(line)
        s.has("История ошибок (последние 1)")
        // The scan appends to logs/dtc_history.csv in external storage, where a row holds the
        // module and the code between commas.
        assertTrue(java.io.File(s.activity.getExternalFilesDir(null), "logs/dtc_history.csv").readText().contains(",ECM,P0303,"))
    }

    @Test
    fun clearOneModuleAsksToConfirmIsRefusedWhileMovingAndClearsAtRest() {
        // The demo car drives from about 1 s to 11 s after connecting and stands from 12 s to 26 s.
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Ошибки (DTC);click:Сканировать;wait:2;click:ECM (1);click:Сброс блока")
        s.has("Удалить все ошибки из блока Двигатель (ECM)?")
        // About 5 s after connecting the car is still driving, so the clear is refused and the
        // code stays.
        s.run("click:Очистить;wait:1")
        s.has("Сброс DTC ECM заблокировано: автомобиль движется")
        s.has("P0303")

        // Nine more seconds brings it to about 14 s, inside the standing phase. The second
        // confirmed clear succeeds and the ECM count drops to 0.
        s.run("wait:9;click:Сброс блока;click:Очистить;wait:2")
        s.has("ECM (0)")
        s.has("Ошибки блока Двигатель (ECM) очищены")
        s.has("Ошибки не обнаружены")
    }

    @Test
    fun freezeFrameShowsTheFrozenValues() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Ошибки (DTC);click:Freeze Frame;wait:2")
        // These are the values the demo stores for the ECM freeze frame. The CVT has none, and
        // switching back shows the ECM frame again.
        for (value in listOf("ECM • P0303", "740 об/мин", "84 °C", "35.3 %", "+3.1 %", "+2.3 %", "28 °C")) s.has(value)
        s.run("click:CVT;wait:1")
        s.has("CVT • Нет сохранённого стоп-кадра")
        s.run("click:ECM;wait:1")
        s.has("740 об/мин")
    }

    @Test
    fun ecuIdentifiersShowVinAndModulesPresent() {
        val s = Steps(compose).start()
        val vm = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]
        vm.selectVehicleProfile(VehiclePresets.teanaJ32Vq35)
        s.run("click:Демо;wait:2")
        // The profile picked by hand is still active right after connecting in demo.
        assertEquals(VehiclePresets.teanaJ32Vq35.id, vm.vehicleProfile.value.id)
        s.run("click:Идентификаторы ЭБУ;wait:3")
        s.has("JN1BAUJ32U0014892")
        s.has("ELM327 v1.5")
        s.has("ISO 15765-4 (CAN 11/500)")
        // Five modules answer in the demo, counted by exact status text.
        assertEquals(5, s.texts().count { it == "ОТВЕЧАЕТ" })
        // The auto-profile setting is on by default: the VIN picks the VQ25 Teana.
        assertEquals(VehiclePresets.teanaJ32Vq25.id, vm.vehicleProfile.value.id)
    }

    @Test
    fun terminalAnswersAtiAnd0100AndCanMonitorRunsForTheChosenSeconds() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Терминал ELM;click:ATI;wait:0.5")
        s.has("ELM327 v1.5")
        s.run("type:ATI или=0100;click:▶;wait:0.5")
        s.has("4100BE3EA813")
        // The 3 s button starts the CAN monitor. Waiting 3.5 s lets the run finish before the
        // lines are counted.
        s.run("click:3 с;wait:3.5")
        // The terminal lines are read from the view model state, not from the screen.
        val lines = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java].uiState.value.terminalLines
        assertTrue(lines.any { it.text == "ATMA (3 с)" })
        // One frame every 80 ms for 3 s.
        assertEquals(37, lines.count { it.text.startsWith("7E8 03") || it.text.startsWith("7E9 03") })
        // The trash button must leave the terminal line list empty.
        s.run("click:🗑")
        assertTrue(ViewModelProvider(s.activity)[DiagnosticViewModel::class.java].uiState.value.terminalLines.isEmpty())
    }
}
