/*
 * Walks the comfort-module screen on the demo car. An active test between two snapshots shows the
 * byte difference. Then come config export, a confirmed write that leaves an automatic backup, a
 * read-back and a restore. The last read shows an unsaved edit being replaced by what the module
 * holds.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BcmComfortJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun activeTestSnapshotDiffAndComfortSaveReadExportRestore() {
        val s = Steps(compose).start().run("click:Демо;wait:1;click:Блок комфорта")
        s.until("НА СВЯЗИ")
        assertEquals("Выкл", s.after("Аварийка"))
        // Snapshot A is taken with hazards off. After the test turns them on, compare B must
        // report byte 3 changing from 00 to 08, with bit 3 set.
        compose.press("Слепок A")
        compose.press("Аварийная сигнализация")
        s.until(6) { s.after("Аварийка") == "Вкл" }
        compose.press("Сравнить B")
        s.until("Байт 3: 00 → 08, биты 3")

        compose.press("Экспорт конфигурации")
        s.until("Конфигурация BCM сохранена")
        // The exact "+" raises the auto-unlock mode from 2 to 3 before the write, which needs a
        // second, exact-match confirm press.
        compose.press("=+")
        compose.press("Записать настройки")
        compose.press("=Записать")
        s.until("2110: 61 10 F7")
        // The write must leave a bcm_auto_backup_ file in the app's external logs folder.
        assertTrue(File(s.activity.getExternalFilesDir(null), "logs").list().orEmpty().any { it.startsWith("bcm_auto_backup_") })
        compose.press("Прочитать настройки")
        s.until("Настройки комфорта считаны из BCM")
        // A skip of 2 steps over one text between the label and its value.
        assertEquals("3", s.after("Режим автоотпирания", 2))
        compose.press("Восстановить конфигурацию")
        compose.press("=Восстановить")
        s.until("2110: 61 10 F5")
        assertEquals("2", s.after("Режим автоотпирания", 2))
        // This edit stays unsaved, so the read that follows puts the module's value of 2 back.
        compose.press("=+")
        assertEquals("3", s.after("Режим автоотпирания", 2))
        compose.press("Прочитать настройки")
        s.until("Настройки комфорта считаны из BCM")
        assertEquals("the unsaved edit gives way to what the BCM holds", "2", s.after("Режим автоотпирания", 2))
    }
}
