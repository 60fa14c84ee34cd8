package com.velmevex.consultdiag.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import com.velmevex.consultdiag.Steps
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 42: import with no backup gives the app's message; export, change, import brings the old value back. */
@RunWith(RobolectricTestRunner::class)
class SettingsBackupJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun backupExportChangeImportRestores() {
        val s = Steps(compose).start().run("click:Настройки;click:Импорт резервной копии;wait:1")
        assertTrue(s.screenText(), s.screenText().contains("Не удалось восстановить копию: Файл резервной копии не найден"))

        s.run("click:Экспорт резервной копии;wait:1;click:Единицы измерения;click:°F;click:Сохранить;wait:1")
        assertTrue(s.screenText().contains("°F, км/ч, МПа"))

        // The export's snackbar covers the bottom edge, where scrolling down would leave the button;
        // come to it from below instead, as a person would.
        compose.onNode(hasText("О программе")).performScrollTo()
        s.run("click:Импорт резервной копии")
        // The import writes three settings blocks to disk; give it a few seconds on a busy machine.
        for (i in 1..10) if (!s.screenText().contains("Настройки восстановлены")) s.wait(0.5)
        val screen = s.screenText()
        assertTrue(screen, screen.contains("°C, км/ч, МПа"))
        assertTrue(screen, screen.contains("Настройки восстановлены из резервной копии"))
    }
}
