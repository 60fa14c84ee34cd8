/*
 * Runs the gas adapter screen over Robolectric's shadowed Bluetooth stack. With no bonded devices
 * it shows the pairing hint; then a bonded device is added whose RFCOMM socket streams are served
 * by GasEcuStandIn on a daemon thread. Order matters: the socket is served before the script taps
 * the device, so the connect finds a peer. The test then checks that live values change between
 * polls, the raw hex reply, DTC reading and reset, and the saved log file.
 */
package com.velmevex.consultdiag.gas

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.stubs.gasecu.GasEcuStandIn
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Job 35: the gas adapter from its Home tile, with the stand-in gas ECU behind a paired device. */
@RunWith(RobolectricTestRunner::class)
class GasAdapterJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns the text right after the label, where the screen shows the value.
     */
    private fun Steps.valueAfter(label: String) = texts().let { it[it.indexOf(label) + 1] }

    private fun Steps.assertShows(text: String) = assertTrue("\"$text\" missing:\n${screenText()}", screenText().contains(text))

    @Test
    fun liveHexDtcAndLogWithStandInEcu() {
        // The shadow adapter is enabled first, and with no bonded devices yet the screen shows the
        // pairing hint.
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        shadowOf(bluetooth).setEnabled(true)
        val s = Steps(compose).start().run("click:Газовый адаптер;wait:1")
        s.assertShows("Нет сопряжённых устройств — спарьте адаптер в настройках Android")

        // The app opens its RFCOMM socket to the paired device; the stand-in plays the ECU on its far end.
        val device = ShadowBluetoothDevice.newInstance("00:19:5D:24:B7:11").also { shadowOf(it).setName("GBO-4") }
        shadowOf(bluetooth).setBondedDevices(setOf(device))
        // The UUID is the standard Serial Port Profile UUID, so this socket's shadow carries the
        // byte streams of the connection.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        // GasEcuStandIn reads what the app writes through outputStreamSink and answers through
        // inputStreamFeeder. As a daemon thread it cannot keep the JVM alive after the test.
        thread(isDaemon = true) { GasEcuStandIn().serve(socket.outputStreamSink, socket.inputStreamFeeder) }

        s.run("click:Bluetooth SPP;click:Авто SDP;click:Обновить список;wait:1;click:GBO-4;wait:3")
        s.assertShows("Подключено: GBO-4")
        val rpm = s.valueAfter("Обороты / АКБ")
        assertTrue(s.screenText(), rpm.endsWith("об/м") && s.valueAfter("Давление газа").endsWith("бар"))
        s.run("wait:2")
        // Two seconds later the rpm text must differ, which shows the values are polled again
        // rather than read once.
        assertNotEquals(rpm, s.valueAfter("Обороты / АКБ"))

        // The hex request is typed and sent; the reply line starts with "←" and contains the sent
        // bytes.
        s.run("type:STAG hex-запрос=01 02 03 04;click:Прочитать;wait:1")
        assertTrue(s.screenText(), s.texts().any { it.startsWith("←") && it.contains("01 02 03 04") })

        s.run("click:Считать ошибки;wait:1")
        s.assertShows("Обнаружены флаги ошибок ГБО (B0=0x04, B2=0x01)")
        s.run("click:Сбросить ошибки")
        // Confirms the reset in its dialog.
        compose.onNode(hasText("Сбросить")).performClick()
        s.run("wait:1;click:Считать ошибки;wait:1")
        // After the reset, register 0xC0 reads all zero bytes.
        s.assertShows("Ошибок ГБО не обнаружено (0xC0: 00 00 00 00)")

        s.run("click:Сохранить лог;wait:1")
        val name = s.texts().first { it.startsWith("Лог сохранён: ") }.substringAfter(": ")
        // The file name must be gas_adapter_ followed by eight digits, an underscore, six digits
        // and .txt.
        assertTrue(name, name.matches(Regex("gas_adapter_\\d{8}_\\d{6}\\.txt")))
        val file = File(s.activity.getExternalFilesDir(null), "logs/$name")
        // The log must hold a sent frame and a "[DTC 0xC0]" section.
        assertTrue(file.readText().contains("→ 73 00 00 03 40 02 B8") && file.readText().contains("[DTC 0xC0]"))
    }
}
