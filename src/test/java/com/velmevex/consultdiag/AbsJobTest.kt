/*
 * Drives the ABS job on the demo car. First a hand-saved CAN pair gets no reply. Then automatic
 * detection finds another pair, saves it and shows it, and the status reads normal.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbsJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun wrongAddressGetsNoReplyThenAutoDetectSavesPairAndWheelsShow() {
        val s = Steps(compose).start()
        s.run("click:Настройки;click:CAN-адреса блоков;type:ABS TX=7A0;type:ABS RX=7C0;click:Сохранить;back;click:Демо;wait:1;click:Контроль ABS")
        s.until("CAN TX: 7A0 / RX: 7C0")
        s.until("НЕТ ОТВЕТА")
        compose.press("Определить ABS автоматически")
        s.until("Найден блок ABS на CAN 740/760 (сохранено)")
        s.until("CAN TX: 740 / RX: 760")
        s.until("НОРМА")
        // For each wheel label, the text right after it must be a speed ending in the km/h unit.
        for (wheel in listOf("ПЛ (FL)", "ПП (FR)", "ЗЛ (RL)", "ЗП (RR)")) assertTrue(wheel, s.after(wheel).endsWith("км/ч"))
    }
}
