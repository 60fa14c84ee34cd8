/*
 * Runs the auto-scan of all ECUs from the levelizer/CAN screen. Without a connection it shows the
 * error; in demo it lists nine modules with their CAN pairs. Choosing the ABS module trips the
 * critical-module guard. The headlight levelizer is polled, fixed as rest state A and sampled
 * eight times until a nonzero change appears.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelizerJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun busScanListsModulesAndLevelizerReadsChannels() {
        val s = Steps(compose).start().run("click:Корректор / CAN")
        compose.press("Автосканер всех ЭБУ")
        s.until("Нет подключения к адаптеру")
        // The exact "=Демо" avoids pressing other clickable nodes whose text only contains that
        // word.
        compose.press("=Демо")
        s.until("Подключено")
        compose.press("Автосканер всех ЭБУ")
        // The scan waits up to 20 s for the nine-module count.
        val scan = s.until("9 бл.", 20)
        for (m in listOf("(CAN 7E0/7E8)", "(CAN 740/760)", "(CAN 743/763)", "(CAN 744/764)", "(CAN 745/765)", "(CAN 748/768)", "(CAN 752/772)")) {
            assertTrue(m, scan.contains(m))
        }
        compose.press("Тормоза (ABS/VDC) (CAN 740/760)")
        s.until("Защита: выбран критический блок (740)")
        compose.press("Корректор фар (AFS) (CAN 748/768)")
        compose.press("Опросить блок")
        s.until("2101 HEX: 61 01")
        assertTrue(s.screenText().contains("• B2082"))
        compose.press("Зафиксировать «Покой А»")
        compose.press("Серия 8×")
        s.until(8) { Regex("Δ=[+-][1-9]").containsMatchIn(it) }
    }
}
