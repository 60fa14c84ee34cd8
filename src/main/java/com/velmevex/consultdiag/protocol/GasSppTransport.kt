/*
 * Opens a Bluetooth Classic RFCOMM socket to a gas-equipment adapter and exchanges raw bytes as
 * hex strings. connect() finds the device, tries socket strategies in order, then starts a
 * background reader that emits each chunk read on frames and read failures on errors. writeHex and
 * isConnected use the socket that connect stores. disconnect raises the closing flag before
 * stopping the reader, so failures caused by shutdown are not reported.
 */
package com.velmevex.consultdiag.protocol

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Транспорт к ГБО-адаптеру по Bluetooth Classic (RFCOMM / SPP).
 *
 * forcedChannel: 0 — перебор всех способов открытия канала,
 * 1 или 2 — только raw RFCOMM на указанном канале.
 */
class GasSppTransport(
    private val context: Context,
    private val target: GasAdapterTarget,
    private val forcedChannel: Int = 0,
) : GasAdapterTransport {

    override val name: String = "SPP: ${target.name}"

    /**
     * SupervisorJob keeps a failed read job from cancelling the scope, so a later connect can
     * still launch a new reader.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: BluetoothSocket? = null
    private var readJob: Job? = null

    /**
     * With no replay, frames emitted while nobody collects are dropped; the 256-slot buffer lets
     * the reader keep going while collectors lag, and emit suspends once it is full.
     */
    private val _frames = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val frames = _frames.asSharedFlow()

    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val errors = _errors.asSharedFlow()

    override suspend fun connect(): List<String> = withContext(Dispatchers.IO) {
        // Clears the flag left by a previous disconnect so that read failures after reconnecting
        // are reported again.
        closing.set(false)
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: error("Bluetooth недоступен")
        val adapter = bm.adapter ?: error("Bluetooth-адаптер не найден")
        if (!adapter.isEnabled) error("Bluetooth выключен")

        val device = adapter.getRemoteDevice(target.address)
        try {
            // A SecurityException here, raised when scan permission is missing, is ignored and the
            // connection still proceeds.
            adapter.cancelDiscovery()
        } catch (_: SecurityException) {
        }

        // Keeps the first 8 characters of each UUID, e.g. "00001101"; a null list or a failure
        // gives "не получены".
        val foundUuids = runCatching {
            device.uuids?.joinToString(", ") { it.uuid.toString().take(8) }
        }.getOrNull().orEmpty().ifBlank { "не получены" }

        val (connected, methodUsed) = connectRfcommWithFallback(device)
        socket = connected

        val stream = connected.inputStream
        readJob = scope.launch {
            val buf = ByteArray(1024)
            try {
                while (isActive) {
                    val n = stream.read(buf)
                    // A negative count is end of stream; a count of zero emits nothing and the
                    // loop reads again.
                    if (n < 0) {
                        if (!closing.get()) _errors.emit("Адаптер закрыл SPP-канал (EOF)")
                        break
                    }
                    if (n > 0) _frames.emit(bytesToHex(buf, n))
                }
            } catch (e: Exception) {
                if (!closing.get()) _errors.emit(e.message ?: "Сбой чтения SPP")
            }
        }

        delay(250)
        listOf(
            "SPP-канал открыт: ${target.name} (${target.address}) [$methodUsed]",
            "UUID устройства: $foundUuids",
            "Если в фоне запущено GasProMobile — закройте его, иначе блок ГБО может быть занят.",
            "Рекомендуется нажать «Сохранить лог» при отладке.",
        )
    }

    /**
     * Несколько стратегий открытия RFCOMM, которые пробуются по очереди.
     * Если ни одна не сработала, выбрасывается последняя ошибка.
     */
    private fun connectRfcommWithFallback(device: BluetoothDevice): Pair<BluetoothSocket, String> {
        // Raw RFCOMM через скрытый метод createRfcommSocket(int)
        val rawAttempt = { ch: Int ->
            {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, ch) as BluetoothSocket
            } to "Raw RFCOMM ch=$ch"
        }
        // Values 1 and 2 give a single raw attempt; any other value, 0 included, tries all four
        // strategies in the listed order.
        val strategies: List<Pair<() -> BluetoothSocket, String>> = when (forcedChannel) {
            1 -> listOf(rawAttempt(1))
            2 -> listOf(rawAttempt(2))
            else -> listOf(
                { device.createRfcommSocketToServiceRecord(SPP_UUID) } to "SPP UUID Secure",
                { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) } to "SPP UUID Insecure",
                rawAttempt(1),
                rawAttempt(2),
            )
        }

        var lastError: Exception? = null
        for ((factory, label) in strategies) {
            // If a factory throws, for example when the reflective method is missing, there is no
            // socket to close, so the loop moves on to the next strategy.
            val s = try {
                factory()
            } catch (e: Exception) {
                lastError = e
                continue
            }
            try {
                s.connect()
                return s to label
            } catch (e: Exception) {
                lastError = e
                // The failed socket is closed before the next attempt.
                runCatching { s.close() }
            }
        }
        val reason = lastError?.message ?: "таймаут"
        error("Не удалось открыть RFCOMM-канал SPP: $reason")
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Set before cancelling and closing, so the EOF or exception this triggers in the reader
        // is not emitted on errors.
        closing.set(true)
        runCatching { readJob?.cancel() }
        readJob = null
        runCatching { socket?.close() }
        socket = null
    }

    override val isConnected: Boolean get() = socket?.isConnected == true

    override suspend fun writeHex(hex: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false for hex that cannot be parsed, for a missing socket, and for a failed
        // write or flush.
        val bytes = hexToBytes(hex) ?: return@withContext false
        val out = runCatching { socket?.outputStream }.getOrNull() ?: return@withContext false
        runCatching {
            out.write(bytes)
            out.flush()
        }.isSuccess
    }

    /**
     * Although declared below the methods, it is initialised at construction, before any of them
     * can run.
     */
    private val closing = AtomicBoolean(false)

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
