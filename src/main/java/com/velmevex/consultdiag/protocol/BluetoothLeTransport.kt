/*
 * Implements an ElmTransport for an ELM327 adapter over a Bluetooth LE GATT link. connect resolves
 * the device, opens GATT, then waits on a one-slot readiness channel while the callbacks run MTU
 * negotiation, service discovery and notification setup in sequence. Notification payloads are
 * decoded as ASCII and queued in a buffered channel, which sendCommand and readRawStream drain.
 * sendCommand writes the command in MTU-sized chunks and collects replies until the '>' prompt.
 * gatt, writeChar, connectedFlag and writeChunkSize are written by GATT callbacks and read by IO
 * coroutines, so connect must succeed before sending, and disconnect clears them.
 */
package com.velmevex.consultdiag.protocol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * connect checks hasBluetoothPermission before it touches the adapter, and every other Bluetooth
 * call goes through the gatt that connect opened.
 */
@SuppressLint("MissingPermission")
class BluetoothLeTransport(
    private val context: Context,
    private val deviceAddress: String,
    private val deviceName: String
) : ElmTransport {

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Set true only when a write characteristic and a notification path are both in place, and
     * cleared on any disconnect or error; sendCommand polls it to fail fast.
     */
    private var connectedFlag = false
    /**
     * trySend from callbacks never blocks, so a fragment is dropped if 128 are already queued.
     */
    private val rxChannel = Channel<String>(capacity = 128)
    /**
     * Holds one readiness outcome; once the slot is full, later trySend calls in the same attempt
     * fail silently.
     */
    private val readySignal = Channel<Boolean>(capacity = 1)
    private var writeChunkSize = 20

    override val name: String
        get() = "BLE: $deviceName"

    override fun isConnected(): Boolean = connectedFlag

    override suspend fun connect() = withContext(Dispatchers.IO) {
        if (!BluetoothDeviceScanner.hasBluetoothPermission(context)) {
            throw IOException("Нет разрешения Bluetooth для BLE")
        }
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = mgr?.adapter ?: throw IOException("Bluetooth-адаптер недоступен")
        // Drop any stale readiness result from a previous attempt
        while (readySignal.tryReceive().isSuccess) { }
        connectedFlag = false
        // Back to the 20-byte default until this connection's MTU exchange raises it.
        writeChunkSize = 20

        // With no address, the first bonded device whose name contains deviceName, ignoring case,
        // is used.
        val device = if (deviceAddress.isBlank()) {
            (adapter.bondedDevices ?: emptySet()).firstOrNull { bonded ->
                bonded.name?.contains(deviceName, ignoreCase = true) == true
            } ?: throw IOException("BLE-устройство «$deviceName» не найдено. Выполните сопряжение или укажите MAC-адрес.")
        } else {
            adapter.getRemoteDevice(deviceAddress)
        }

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Any non-success status ends the attempt as a failure, whatever newState reports.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectedFlag = false
                    readySignal.trySend(false)
                    return
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // MTU bigger → larger write chunks for ELM fragmentation
                        val mtuOk = g.requestMtu(247)
                        // If the MTU request cannot be queued, discovery starts here; otherwise
                        // onMtuChanged starts it, so discovery runs on either path.
                        if (!mtuOk) g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connectedFlag = false
                        readySignal.trySend(false)
                    }
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Example: mtu 247 gives 244-byte chunks, and mtu 23 gives 20; a failed
                    // exchange keeps 20, but discovery still proceeds below.
                    writeChunkSize = (mtu - 3).coerceIn(20, 512)
                }
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    readySignal.trySend(false)
                    return
                }
                // Known service UUIDs are tried in list order; otherwise the first service holding
                // any writable characteristic is used.
                val service = CANDIDATE_SERVICES.firstNotNullOfOrNull { uuid -> g.getService(uuid) }
                    ?: g.services.firstOrNull { svc ->
                        svc.characteristics.any { c ->
                            (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        }
                    }
                if (service == null) {
                    readySignal.trySend(false)
                    return
                }
                // Both picks take the first matching characteristic, so a service with several
                // writable ones uses the earliest listed.
                writeChar = service.characteristics.firstOrNull { c ->
                    (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                        (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                val notifyChar = service.characteristics.firstOrNull { c ->
                    (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                        (c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                }
                if (notifyChar != null) {
                    g.setCharacteristicNotification(notifyChar, true)
                    val cccd = notifyChar.getDescriptor(CCCD_UUID)
                    if (cccd != null) {
                        // Indication is chosen only when the characteristic can indicate but not
                        // notify; one supporting both gets notifications.
                        cccd.value = if ((notifyChar.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
                            (notifyChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        ) {
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        } else {
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        }
                        @Suppress("DEPRECATION")
                        if (!g.writeDescriptor(cccd)) {
                            readySignal.trySend(false)
                        }
                        // Readiness is then reported by onDescriptorWrite; false was already sent
                        // if the write could not start.
                        return
                    }
                }
                // Reached when there is no notify characteristic or it lacks the descriptor;
                // without notifications the link is not ready.
                connectedFlag = writeChar != null && notifyChar != null
                readySignal.trySend(connectedFlag)
            }

            override fun onDescriptorWrite(
                g: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                // Only follows the descriptor write on the notify characteristic, so just the
                // status and writeChar decide readiness.
                connectedFlag = status == BluetoothGatt.GATT_SUCCESS && writeChar != null
                readySignal.trySend(connectedFlag)
            }

            @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // On API 33+ the three-argument overload delivers the data, so returning here
                // avoids queuing each packet twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                val bytes = characteristic.value ?: return
                rxChannel.trySend(String(bytes, Charsets.US_ASCII))
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                rxChannel.trySend(String(value, Charsets.US_ASCII))
            }
        }

        // autoConnect false makes a direct attempt; TRANSPORT_LE keeps dual-mode devices on LE.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // The 8 s timeout spans the whole callback chain; a timeout (null) and a false signal both
        // fail.
        val ok = withTimeoutOrNull(8000L) { readySignal.receive() } == true
        if (!ok) {
            // Closes the half-open GATT client before reporting the error.
            disconnect()
            throw IOException("Не удалось инициализировать BLE-сервис ELM327")
        }
    }

    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        connectedFlag = false
        try {
            gatt?.disconnect()
            // Exceptions are ignored so the fields below are cleared regardless.
            gatt?.close()
        } catch (_: Exception) { }
        gatt = null
        writeChar = null
        // Discards queued notifications so they cannot leak into the next session.
        while (rxChannel.tryReceive().isSuccess) { }
    }

    override suspend fun sendCommand(command: String, timeoutMs: Long): String =
        withContext(Dispatchers.IO) {
            if (!connectedFlag) throw IOException("BLE-соединение ELM327 потеряно")
            val g = gatt ?: throw IOException("BLE не подключен")
            val char = writeChar ?: throw IOException("BLE характеристика записи недоступна")
            // Drops leftover notifications so the collected reply belongs to this command.
            while (rxChannel.tryReceive().isSuccess) { }

            // Example: " ATZ " becomes the 4 bytes "ATZ\r".
            val payload = (command.trim() + "\r").toByteArray(Charsets.US_ASCII)
            // No-response writes are used only when that is the characteristic's sole write mode.
            char.writeType = if ((char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
                (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            ) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }

            var offset = 0
            while (offset < payload.size) {
                // Example: a 45-byte payload with 20-byte chunks goes out as 20, 20 and 5 bytes,
                // with a 30 ms pause between writes but none after the last.
                val end = minOf(offset + writeChunkSize, payload.size)
                val chunk = payload.copyOfRange(offset, end)
                @Suppress("DEPRECATION")
                char.value = chunk
                @Suppress("DEPRECATION")
                if (!g.writeCharacteristic(char)) {
                    throw IOException("BLE: не удалось отправить команду ELM327")
                }
                offset = end
                if (offset < payload.size) delay(30)
            }

            val sb = StringBuilder()
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            // Collect notifications until the ELM327 prompt '>' arrives or time runs out
            while (System.nanoTime() < deadline) {
                if (!connectedFlag) throw IOException("BLE-соединение ELM327 потеряно")
                // Each receive waits at most 150 ms and at least 10 ms, so connectedFlag is
                // rechecked often; with 400 ms left the wait is 150, with 5 ms left it is 10.
                val remainingMs = ((deadline - System.nanoTime()) / 1_000_000).coerceAtLeast(10)
                // A timed-out receive just loops back to the deadline check; if no prompt arrives,
                // the partial text is returned.
                val part = withTimeoutOrNull(remainingMs.coerceAtMost(150)) { rxChannel.receive() } ?: continue
                sb.append(part)
                // Text that arrived in the same fragment after '>' stays in the result.
                if (sb.contains('>')) break
            }
            sb.toString()
        }

    override suspend fun readRawStream(durationMs: Long): String =
        withContext(Dispatchers.IO) {
            val sb = StringBuilder()
            val deadline = System.nanoTime() + durationMs * 1_000_000
            // Unlike sendCommand, there is no connection check and no prompt stop; the loop reads
            // for the full duration, and any exception ends it with what was collected so far.
            runCatching {
                while (System.nanoTime() < deadline) {
                    val remainingMs = ((deadline - System.nanoTime()) / 1_000_000).coerceAtLeast(10)
                    val part = withTimeoutOrNull(remainingMs.coerceAtMost(150)) { rxChannel.receive() } ?: continue
                    sb.append(part)
                }
            }
            sb.toString()
        }

    companion object {
        /**
         * Tried in this order before the generic writable-service fallback.
         */
        private val CANDIDATE_SERVICES = listOf(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        )
        /**
         * The descriptor written in onServicesDiscovered to switch notifications or indications
         * on.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
