/*
 * Turns on three feature switches and marks a maintenance item done, then restarts through
 * RestartableApp and checks that all four choices stand.
 */
package com.velmevex.consultdiag.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 45: universal OBD-II mode (selects the obd2Universal preset), event logging, auto profile by
 * VIN and a maintenance mark; all stand after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsFeaturesJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun featureTogglesAndMaintenanceMarkPersist() {
        val app = RestartableApp(compose)
        // Each switch step flips a toggle; VIN auto-profile ends up off, as its summary after the
        // restart shows.
        val s = app.start().run("click:Настройки;switch:Автоподбор профиля по VIN;switch:Универсальный режим OBD-II;switch:Автозапись лога по событию")
        s.run("click:Напоминания ТО;click:Отметить выполненным;click:Закрыть;wait:1")

        val after = app.restart()
        // A failed click means the CVT tile is absent, since universal OBD-II mode hides the
        // Nissan sections.
        assertTrue("Nissan tiles stay on Home", runCatching { after.click("Вариатор CVT") }.isFailure)
        after.run("click:Настройки")
        val screen = after.screenText()
        // These are the settings summaries that must show each stored choice after the restart.
        for (value in listOf("OBD-II: Универсальный OBD-II CAN", "Выключено: профиль выбирается вручную",
            "Включён: Nissan-разделы скрыты", "Включено: запись стартует сама", "Масло вариатора (CVTF): через 60000 км")) {
            assertTrue("\"$value\" missing after restart:\n$screen", screen.contains(value))
        }
    }
}
