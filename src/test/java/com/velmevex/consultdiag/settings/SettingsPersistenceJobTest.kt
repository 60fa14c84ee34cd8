package com.velmevex.consultdiag.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 44: the settings dialogs change adapter, units, theme, tiles, preset and CAN addresses; a restart keeps them. */
@RunWith(RobolectricTestRunner::class)
class SettingsPersistenceJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsChangesSurviveRestart() {
        val app = RestartableApp(compose)
        app.start().run(
            "click:Настройки;" +
                "click:Адаптер;click:Wi-Fi (TCP/IP);type:Адрес Wi-Fi адаптера=10.0.0.5;type:Порт=35001;click:Сохранить;" +
                "click:Единицы измерения;click:°F;click:Сохранить;" +
                "click:Интерфейс;click:Тёмная;click:Сохранить;" +
                "click:Плитки главного экрана;click:Терминал ELM;click:Сохранить;" +
                "click:Профиль автомобиля;click:QR25DE;" +
                "click:CAN-адреса блоков;type:ECM TX=7DF;click:Сохранить;wait:1"
        )

        val s = app.restart()
        assertTrue(s.screenText(), s.screenText().contains("QR25DE"))
        assertTrue("the tile turned off is still on Home", runCatching { s.click("Терминал ELM") }.isFailure)
        s.run("click:Настройки")
        val screen = s.screenText()
        for (value in listOf("Wi-Fi (TCP/IP) • 10.0.0.5:35001", "°F, км/ч, МПа", "Тема: Тёмная", "Показано: 24 из 25",
            "Nissan Teana J32 (2009) — QR25DE", "ECM 7DF/7E8")) {
            assertTrue("\"$value\" missing after restart:\n$screen", screen.contains(value))
        }
        assertFalse(screen.contains("Bluetooth Classic (SPP) •"))
    }
}
