/*
 * Changes the adapter, units, theme, home tiles, vehicle preset and an ECM CAN address through the
 * settings dialogs, then restarts through RestartableApp. Every choice is then checked in the
 * settings summaries. The Bluetooth adapter is faked first, so the device list has one paired
 * device to pick.
 */
package com.velmevex.consultdiag.settings

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.velmevex.consultdiag.model.HomeTileCatalog
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Job 44: the settings dialogs change adapter (paired device, Wi-Fi), units, theme, tiles, preset and CAN addresses; a restart keeps them. */
@RunWith(RobolectricTestRunner::class)
class SettingsPersistenceJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsChangesSurviveRestart() {
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        // The shadow adapter is enabled and given one bonded device named OBDII before the app
        // starts.
        shadowOf(bluetooth).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("OBDII") }
        shadowOf(bluetooth).setBondedDevices(setOf(device))

        val app = RestartableApp(compose)
        val first = app.start().run(
            "click:Настройки;click:Адаптер;click:Обновить список устройств;click:OBDII (;click:Автопереподключение;click:Сохранить"
        )
        // After saving, the adapter summary shows SPP, the device name and address, and
        // auto-reconnect.
        assertTrue(first.screenText(), first.screenText().contains("Bluetooth Classic (SPP) • OBDII 00:11:22:33:44:55 • автопереподключение"))
        first.run(
            "click:Адаптер;click:Wi-Fi (TCP/IP);type:Адрес Wi-Fi адаптера=10.0.0.5;type:Порт=35001;click:Сохранить;" +
                "click:Единицы измерения;click:°F;click:Сохранить;" +
                "click:Интерфейс;click:Тёмная;click:Сохранить;" +
                "click:Плитки главного экрана;click:Терминал ELM;click:Сохранить;" +
                "click:Профиль автомобиля;click:QR25DE;" +
                "click:CAN-адреса блоков;type:ECM TX=7DF;click:Сохранить;wait:1"
        )

        val s = app.restart()
        assertTrue(s.screenText(), s.screenText().contains("QR25DE"))
        // A failed click means the Terminal ELM tile, turned off above, is gone from Home.
        assertTrue("the tile turned off is still on Home", runCatching { s.click("Терминал ELM") }.isFailure)
        s.run("click:Настройки")
        val screen = s.screenText()
        // With one tile off, the tile summary shows one less than the catalog size.
        for (value in listOf("Wi-Fi (TCP/IP) • 10.0.0.5:35001 • автопереподключение", "°F, км/ч, МПа", "Тема: Тёмная", "Показано: ${HomeTileCatalog.all.size - 1} из ${HomeTileCatalog.all.size}",
            "Nissan Teana J32 (2009) — QR25DE", "ECM 7DF/7E8")) {
            assertTrue("\"$value\" missing after restart:\n$screen", screen.contains(value))
        }
        // Switching back to Bluetooth still shows the paired device saved in the first step.
        s.run("click:Адаптер;click:Bluetooth Classic (SPP)")
        assertTrue(s.screenText(), s.screenText().contains("Устройство: OBDII 00:11:22:33:44:55"))
    }
}
