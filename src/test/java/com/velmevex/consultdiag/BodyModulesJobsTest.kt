package com.velmevex.consultdiag

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 24–28 in demo: ABS, SRS, BCM comfort, extra modules, levelizer and bus scan. */
@RunWith(RobolectricTestRunner::class)
class BodyModulesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Clicks the [index]-th clickable node showing [text] ("=" first: exact) through its action, so a snackbar over it does not matter. */
    private fun press(text: String, index: Int = 0) {
        val node = compose.onAllNodes(hasText(text.removePrefix("="), substring = !text.startsWith("=")) and hasClickAction())[index]
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun Steps.until(seconds: Int, done: (String) -> Boolean): String {
        repeat(seconds * 2) { if (done(screenText())) return screenText(); wait(0.5) }
        return screenText().also { assertTrue("not reached:\n$it", done(it)) }
    }

    private fun Steps.until(text: String, seconds: Int = 6) = until(seconds) { it.contains(text) }

    /** The text [skip] places after [label] (the value beside a label). */
    private fun Steps.after(label: String, skip: Int = 1) = texts().let { it[it.indexOf(label) + skip] }

    @Test
    fun absShowsWheelsAndAutoDetectSavesPair() {
        val s = Steps(compose).start()
        s.run("click:Настройки;click:CAN-адреса блоков;type:ABS TX=7A0;type:ABS RX=7C0;click:Сохранить;back;click:Демо;wait:1;click:Контроль ABS")
        s.until("CAN TX: 7A0 / RX: 7C0")
        s.until("НЕТ ОТВЕТА")
        press("Определить ABS автоматически")
        s.until("CAN TX: 740 / RX: 760")
        s.until("Найден блок ABS на CAN 740/760 (сохранено)")
        s.until("НОРМА")
        for (wheel in listOf("ПЛ (FL)", "ПП (FR)", "ЗЛ (RL)", "ЗП (RR)")) assertTrue(wheel, s.after(wheel).endsWith("км/ч"))
    }

    @Test
    fun srsShowsCircuitsLampAndAutoDetects() {
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Подушки SRS")
        s.until("Шторка безопасности правая")
        assertEquals("2.2 Ом", s.after("Фронтальная подушка водителя"))
        assertTrue(s.screenText().contains("Лампа: Погашена"))
        press("Автоопределение SRS")
        s.until("Найден блок SRS на CAN 752/772")
    }

    @Test
    fun bcmActiveTestSnapshotDiffAndComfortRoundTrip() {
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Блок комфорта")
        s.until("НА СВЯЗИ")
        assertEquals("Выкл", s.after("Аварийка"))
        press("Слепок A")
        press("Аварийная сигнализация")
        s.until(6) { s.after("Аварийка") == "Вкл" }
        press("Сравнить B")
        s.until("Байт 3: 00 → 08, биты 3")

        press("Экспорт конфигурации")
        s.until("Конфигурация BCM сохранена")
        press("=+")
        press("Записать настройки")
        press("=Записать")
        s.until("2110: 61 10 F7")
        val logs = File(s.activity.getExternalFilesDir(null), "logs")
        assertTrue(logs.list().orEmpty().any { it.startsWith("bcm_auto_backup_") })
        press("Прочитать настройки")
        s.until("Настройки комфорта считаны из BCM")
        assertEquals("3", s.after("Режим автоотпирания", 2))
        press("Восстановить конфигурацию")
        press("=Восстановить")
        s.until("2110: 61 10 F5")
        assertEquals("2", s.after("Режим автоотпирания", 2))
    }

    @Test
    fun extraModulesFindIpdmAndClusterAndShowDetail() {
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Блок комфорта")
        s.until("НА СВЯЗИ")
        press("Найти доп. модули")
        s.until("IPDM E/R (реле моторного отсека)")
        assertTrue(s.screenText().contains("Комбинация приборов (METER)"))
        press("Читать", 1)
        s.until("Тесты реле IPDM")
        assertTrue(s.screenText().contains("2101 → 61 01 18 20 00 40"))
        press("Вентилятор охлаждения (Малая)")
        s.until("Вентилятор охлаждения (Малая): IPDM отклонил команду")
    }

    @Test
    fun busScanListsModulesAndLevelizerReads() {
        val s = Steps(compose).start().run("click:Корректор / CAN")
        press("Автосканер всех ЭБУ")
        s.until("Нет подключения к адаптеру")
        press("=Демо")
        s.until("Подключено")
        press("Автосканер всех ЭБУ")
        val scan = s.until("9 бл.", 20)
        for (m in listOf("(CAN 7E0/7E8)", "(CAN 743/763)", "(CAN 744/764)", "(CAN 745/765)", "(CAN 748/768)", "(CAN 752/772)")) {
            assertTrue(m, scan.contains(m))
        }
        press("Тормоза (ABS/VDC) (CAN 740/760)")
        s.until("Защита: выбран критический блок (740)")
        press("Корректор фар (AFS) (CAN 748/768)")
        press("Опросить блок")
        s.until("2101 HEX: 61 01")
        assertTrue(s.screenText().contains("• B2082"))
        press("Зафиксировать «Покой А»")
        press("Серия 8×")
        s.until(8) { Regex("Δ=[+-][1-9]").containsMatchIn(it) }
    }
}
