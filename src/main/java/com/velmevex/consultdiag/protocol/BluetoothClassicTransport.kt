/*
 * Talks to an ELM327 adapter as ASCII text over an RFCOMM socket to a paired Bluetooth Classic
 * device. connect() opens the socket and stores it and its two streams in shared fields.
 * sendCommand and readRawStream need those fields and fail or return empty text until connect()
 * succeeds. disconnect() closes and clears all three fields. Every blocking call runs on
 * Dispatchers.IO.
 */
package com.velmevex.consultdiag.protocol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Транспорт ELM327 по Bluetooth Classic (RFCOMM / SPP).
 */
@SuppressLint("MissingPermission")
class BluetoothClassicTransport(
    private val context: Context,
    private val deviceAddress: String,
    private val deviceName: String,
) : ElmTransport {

    /**
     * These three fields are set together only after a successful connect() and cleared together
     * by disconnect(). While output or input is null, sendCommand throws IOException.
     */
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    override val name: String get() = "Bluetooth: $deviceName"

    companion object {
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * The checks run in order: permission, adapter present, adapter enabled, device resolved. The
     * first one that fails throws an IOException with a user-facing message.
     */
    override suspend fun connect() = withContext(Dispatchers.IO) {
        if (!BluetoothDeviceScanner.hasBluetoothPermission(context)) {
            throw IOException("Нет разрешения на работу с Bluetooth (BLUETOOTH_CONNECT)")
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: throw IOException("Bluetooth-адаптер на устройстве не найден")
        if (!adapter.isEnabled) {
            throw IOException("Bluetooth выключен. Включите Bluetooth в настройках")
        }

        val device = resolveDevice(adapter)
            ?: throw IOException("Устройство «$deviceName» не найдено среди сопряжённых Bluetooth-устройств")

        // A SecurityException from cancelDiscovery is swallowed so that it cannot abort the
        // connection attempt.
        try {
            adapter.cancelDiscovery()
        } catch (_: SecurityException) {
        }

        val btSocket = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (_: Exception) {
            // Запасной вариант: скрытый метод createRfcommSocket на канале 1
            device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(device, 1) as BluetoothSocket
        }

        // The fields are assigned only after connect() returns. A failed attempt closes the new
        // socket, leaves the earlier state as it was, and wraps the cause, using "таймаут" when
        // the cause has no message.
        try {
            btSocket.connect()
            socket = btSocket
            input = btSocket.inputStream
            output = btSocket.outputStream
        } catch (e: Exception) {
            try { btSocket.close() } catch (_: Exception) {}
            throw IOException("Не удалось подключиться к $deviceName (${e.message ?: "таймаут"})", e)
        }
    }

    /**
     * A non-blank address always wins and never falls back to name matching; a malformed address
     * gives null. Without an address, bonded devices are tried in three passes: exact name
     * ignoring case, then name containing deviceName, then any name containing DIYER, OBD or ELM.
     * For example, deviceName "OBDII" with a bonded "obdii v1.5" misses the first pass and matches
     * the second.
     */
    private fun resolveDevice(adapter: BluetoothAdapter): BluetoothDevice? {
        if (deviceAddress.isNotBlank()) {
            return try {
                adapter.getRemoteDevice(deviceAddress)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        val bonded = adapter.bondedDevices ?: emptySet()
        return bonded.firstOrNull { it.name.equals(deviceName, ignoreCase = true) }
            ?: bonded.firstOrNull { it.name?.contains(deviceName, ignoreCase = true) == true }
            ?: bonded.firstOrNull {
                val n = it.name ?: ""
                n.contains("DIYER", true) || n.contains("OBD", true) || n.contains("ELM", true)
            }
    }

    /**
     * Each close has its own try, so one failure does not skip the others, and the fields are
     * cleared either way.
     */
    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        try { input?.close() } catch (_: Exception) {}
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        input = null
        output = null
        socket = null
    }

    override fun isConnected(): Boolean = socket?.isConnected == true

    override suspend fun sendCommand(command: String, timeoutMs: Long): String = withContext(Dispatchers.IO) {
        val out = output ?: throw IOException("Соединение ELM327 закрыто")
        val inp = input ?: throw IOException("Поток чтения ELM327 закрыт")

        val buf = ByteArray(256)
        // Сбрасываем остатки предыдущего ответа
        while (inp.available() > 0) {
            inp.read()
        }

        out.write((command.trim() + "\r").toByteArray(Charsets.US_ASCII))
        out.flush()

        val sb = StringBuilder()
        val start = System.nanoTime()
        // For example, 2000 ms becomes 2_000_000_000 ns, measured against the monotonic nanoTime.
        val timeoutNs = timeoutMs * 1_000_000

        // Each read asks for at most the available count, capped at 256 bytes, so it does not
        // block. The loop stops at the first '>'. On timeout, the partial or empty text is
        // returned without an error.
        while (System.nanoTime() - start < timeoutNs) {
            if (!isConnected()) {
                throw IOException("Bluetooth-соединение ELM327 потеряно")
            }
            val available = inp.available()
            if (available > 0) {
                val n = inp.read(buf, 0, min(available, buf.size))
                if (n < 0) {
                    throw IOException("Соединение ELM327 закрыто адаптером")
                }
                if (n > 0) {
                    sb.append(String(buf, 0, n, Charsets.US_ASCII))
                    if (sb.contains('>')) break
                }
            } else {
                // When nothing is available, the loop suspends for 15 ms instead of spinning.
                delay(15)
            }
        }
        sb.toString()
    }

    /**
     * Unlike sendCommand, this writes nothing, does not drain old bytes and does not stop at '>'.
     * It reads for the whole duration and returns "" when not connected.
     */
    override suspend fun readRawStream(durationMs: Long): String = withContext(Dispatchers.IO) {
        val inp = input ?: return@withContext ""
        val sb = StringBuilder()
        val buf = ByteArray(512)
        val start = System.nanoTime()
        val timeoutNs = durationMs * 1_000_000
        // Ошибки чтения игнорируются: возвращается всё, что успели прочитать
        runCatching {
            while (System.nanoTime() - start < timeoutNs) {
                val available = inp.available()
                if (available > 0) {
                    // A negative n, meaning end of stream, is ignored here, and polling continues
                    // until the duration ends.
                    val n = inp.read(buf, 0, min(available, buf.size))
                    if (n > 0) {
                        sb.append(String(buf, 0, n, Charsets.US_ASCII))
                    }
                } else {
                    delay(15)
                }
            }
        }
        sb.toString()
    }

}
