/*
 * Searches for extra modules from the comfort screen on the demo car. It opens the IPDM detail and
 * checks that a relay test reports the module rejecting the command.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtraModulesJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scanFindsClusterAndIpdmAndIpdmDetailOffersRelayTests() {
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Блок комфорта")
        s.until("НА СВЯЗИ")
        compose.press("Найти доп. модули")
        s.until("IPDM E/R (реле моторного отсека)")
        assertTrue(s.screenText().contains("Комбинация приборов (METER)"))
        // Index 1 picks the second clickable Read button, which opens the IPDM detail.
        compose.press("Читать", 1)
        s.until("Тесты реле IPDM")
        assertTrue(s.screenText().contains("2101 → 61 01 18 20 00 40"))
        compose.press("Вентилятор охлаждения (Малая)")
        s.until("Вентилятор охлаждения (Малая): IPDM отклонил команду")
    }
}
