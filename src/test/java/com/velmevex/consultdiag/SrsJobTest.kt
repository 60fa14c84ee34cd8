/*
 * Connects to the demo car and opens the SRS screen. It checks the resistance shown after the
 * driver front airbag and the lamp state. It then checks that auto-detection reports the SRS unit
 * on its CAN pair.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SrsJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsCircuitsAndLampAndAutoDetectFindsUnit() {
        // The one-second wait gives the demo connection time before the SRS tile is opened.
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Подушки SRS")
        s.until("Шторка безопасности правая")
        assertEquals("2.2 Ом", s.after("Фронтальная подушка водителя"))
        assertTrue(s.screenText().contains("Лампа: Погашена"))
        compose.press("Автоопределение SRS")
        s.until("Найден блок SRS на CAN 752/772")
    }
}
