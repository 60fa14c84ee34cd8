/*
 * Robolectric tests for the crash-report list in Settings and for the Help and About screens,
 * driven through Steps. The crash test raises a real uncaught exception, reads the report through
 * both CrashReporter and the UI, and then clears it.
 */
package com.velmevex.consultdiag.settings

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.data.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 43 and 55: crash reports listed, opened and cleared in settings; Help and About show their content. */
@RunWith(RobolectricTestRunner::class)
class CrashHelpAboutJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun crashReportListedOpenedAndCleared() {
        val s = Steps(compose).start()
        // An uncaught exception reaches the handler MainActivity installed.
        Thread { throw IllegalStateException("Сбой для проверки журнала") }.apply { start(); join() }
        // single() fails unless exactly one report exists; its name is also the text of its entry
        // in Settings.
        val name = CrashReporter(app).listReports().single().name

        s.run("click:Настройки")
        assertTrue(s.screenText(), s.screenText().contains("Отчёты о сбоях (1)"))
        // The entry may be off screen, so it is scrolled into view before the click opens it.
        compose.onNode(hasText(name)).apply { performScrollTo(); performClick() }
        compose.waitForIdle()
        assertTrue(s.screenText(), s.screenText().contains("IllegalStateException: Сбой для проверки журнала"))

        // Closes the report view, then clears all reports; the count drops to 0 on screen and on
        // disk.
        s.run("click:Закрыть;click:Очистить отчёты о сбоях")
        assertTrue(s.screenText(), s.screenText().contains("Отчёты о сбоях (0)"))
        assertEquals(0, CrashReporter(app).listReports().size)
    }

    @Test
    fun helpAndAboutShowTheirContent() {
        val s = Steps(compose).start().run("click:Помощь")
        assertTrue(s.screenText(), s.screenText().contains("1. Быстрый старт, профили подключения и ELM327"))
        s.run("click:2. Вариатор CVT;click:Сайт shop.example")
        assertTrue(s.screenText().contains("NS-2/NS-3"))
        // The site link opens as an activity intent, and its data string is the site address.
        assertEquals("https://shop.example/nissandiag/", shadowOf(app).nextStartedActivity.dataString)

        s.run("back;click:Настройки;click:О программе")
        val about = s.screenText()
        for (value in listOf("Версия 3.4.4 (сборка 57)", "Профиль авто", "Nissan: Nissan Teana J32 (2009) — VQ25DE",
            "Адаптер", "Bluetooth Classic (SPP) (DIYER_diag)")) {
            assertTrue("\"$value\" missing on About:\n$about", about.contains(value))
        }
    }
}
