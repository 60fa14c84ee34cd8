package com.velmevex.consultdiag

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import com.velmevex.consultdiag.stubs.elm327.main as startElm327StandIn

/** Connecting to real adapters: Wi-Fi (the ELM327 stand-in), a dropped link, and the refusals. */
@RunWith(RobolectricTestRunner::class)
class AdapterConnectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // Binding port 0 lets the system pick an unused port. The socket closes at once, so only
        // the number is passed on.
        private fun freePort() = ServerSocket(0).use { it.localPort }

        /** The Wi-Fi ELM327 stand-in (stubs/elm327-tcp), started once in this JVM. */
        val standInPort: Int by lazy {
            val port = freePort()
            thread(isDaemon = true) { startElm327StandIn(arrayOf(port.toString())) }
            // Tries to connect up to 100 times, 50 ms apart (about 5 s). The first success returns
            // the port from the lazy block; if none succeeds, the error below is thrown.
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy port; Thread.sleep(50) }
            error("stand-in did not start")
        }
    }

    /** A link from the app to the stand-in that the test can cut, as when the adapter drops off Wi-Fi. */
    private class Link(target: Int) {
        /**
         * Listens on loopback only, with a backlog of 50. Port 0 picks a free port, which is
         * exposed as port for the app to dial.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port = server.localPort
        /**
         * A copy-on-write list, so cut can walk it while the accept thread adds to it.
         */
        private val open = CopyOnWriteArrayList<Socket>()

        init {
            thread(isDaemon = true) {
                while (true) {
                    val app = server.accept()
                    val adapter = Socket("127.0.0.1", target)
                    open += listOf(app, adapter)
                    pipe(app, adapter)
                    pipe(adapter, app)
                }
            }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            // Copies in 256-byte chunks until the source ends or fails. Closing the target
            // afterwards makes the opposite pipe end too.
            runCatching { from.getInputStream().copyTo(to.getOutputStream(), 256) }
            runCatching { to.close() }
        }

        /**
         * Closes both sockets of every pair, which the app sees as the adapter dropping, then
         * empties the list. The server keeps accepting, so a reconnect can still get through.
         */
        fun cut() = open.onEach { runCatching { it.close() } }.clear()
    }

    /** Lets time pass in short steps, so each reply from the socket thread is taken up soon. */
    private fun pump(seconds: Double) {
        // Runs 50 steps per second of 20 ms each. For example, pump(3.0) gives 150 rounds of a
        // real sleep plus an equal looper advance.
        repeat((seconds * 50).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
        compose.waitForIdle()
    }

    /**
     * Saves the Wi-Fi address and port, toggles auto-reconnect when asked, then goes back to the
     * home screen.
     */
    private fun Steps.useWifi(port: Int, autoReconnect: Boolean = false): Steps {
        run("click:Настройки;click:Адаптер;click:Wi-Fi (TCP/IP);type:Адрес Wi-Fi адаптера=127.0.0.1;type:Порт=$port")
        if (autoReconnect) run("click:Автопереподключение")
        return run("click:Сохранить;back")
    }

    @Test
    fun wifiAdapterConnectsWithElmVersionProtocolAndLiveValues() {
        val s = Steps(compose).start().useWifi(standInPort).run("click:Подключить")
        pump(3.0)
        val home = s.screenText()
        // The status line must name the loopback address, the port in use and the detected CAN
        // protocol.
        assertTrue(home, home.contains("Подключено • ЭБУ отвечает") && home.contains("127.0.0.1:$standInPort • ISO 15765-4 (CAN 11/500)"))
        val about = s.run("click:О программе").screenText()
        assertTrue(about, about.contains("Версия ELM327\nELM327 v1.5"))
        s.run("back;click:Панель приборов")
        pump(6.0)
        val dash = s.screenText()
        assertTrue(dash, Regex("[1-9]\\d+\nоб/мин").containsMatchIn(dash) && Regex("\\d+\n°C\nМасло CVT").containsMatchIn(dash))
        assertTrue(dash, !dash.contains("ДЕМО"))
    }

    @Test
    fun droppedWifiLinkReconnects() {
        val link = Link(standInPort)
        val s = Steps(compose).start().useWifi(link.port, autoReconnect = true).run("click:Подключить")
        pump(3.0)
        assertTrue(s.screenText().contains("Подключено • ЭБУ отвечает"))
        // The cut happens while connected. Within 3 s the reconnecting message must appear, and 5
        // s later a fresh link through the same proxy replaces it.
        link.cut()
        pump(3.0)
        val lost = s.screenText()
        assertTrue(lost, lost.contains("Связь с адаптером потеряна — переподключение…"))
        pump(5.0)
        val back = s.screenText()
        assertTrue(back, back.contains("Подключено • ЭБУ отвечает") && !back.contains("переподключение…"))
    }

    @Test
    fun refusedConnectionsShowTheReason() {
        // Bluetooth is enabled in the shadow, so the connect gets as far as the paired-device
        // lookup, which finds no device with that name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val s = Steps(compose).start()
        s.run("click:Настройки;click:Адаптер;click:Bluetooth Classic (SPP);click:Сохранить;back;click:Подключить")
        pump(1.0)
        val bt = s.screenText()
        assertTrue(bt, bt.contains("Ошибка подключения (Bluetooth: DIYER_diag): Устройство «DIYER_diag» не найдено среди сопряжённых Bluetooth-устройств"))
        compose.mainClock.advanceTimeBy(10_000)
        // The port was free and has been released, so nothing listens on it and the connect is
        // refused.
        val closed = freePort()
        s.useWifi(closed).run("click:Подключить")
        pump(1.0)
        val wifi = s.screenText()
        assertTrue(wifi, wifi.contains("Ошибка подключения (Wi-Fi: 127.0.0.1:$closed): Ошибка Wi-Fi подключения к 127.0.0.1:$closed"))
    }
}
