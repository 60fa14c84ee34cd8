/*
 * Connects to a BLE adapter at the target address, discovers its GATT services, picks a writable
 * characteristic and enables notify or indicate on each characteristic that offers it. It then
 * sends hex commands and publishes incoming notifications as hex strings. connect() opens the GATT
 * link and suspends until the callback chain sends a result into the ready channel, or until 10
 * seconds pass. That chain runs connection, MTU request, service discovery, then one descriptor
 * write at a time. Callbacks run on Bluetooth stack threads and share gatt, writeChar, pendingCccd
 * and the flags with the coroutine methods.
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
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * BLE-транспорт для адаптера.
 * Автоматически находит записывающую характеристику и подписывается
 * на все характеристики с notify/indicate. События (discovery/frames)
 * пробрасываются в общие SharedFlow.
 */
class GasBleTransport(
    private val context: Context,
    private val target: GasAdapterTarget,
) : GasAdapterTransport {

    override val name: String = "BLE: ${target.name}"

    private var gatt: BluetoothGatt? = null
    /**
     * Set during discovery to the first characteristic, in service order, that has write or
     * write-without-response; while null, writeHex returns false.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Turns true on STATE_CONNECTED, before discovery finishes, so isConnected can be true while
     * connect() is still waiting.
     */
    private val connectedFlag = AtomicBoolean(false)
    /**
     * While true, a disconnect callback emits no error; connect() clears it and disconnect() sets
     * it.
     */
    private val closing = AtomicBoolean(false)
    /**
     * tryEmit from callback threads never suspends; once 8 messages wait for a slow collector,
     * further ones are dropped.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val errors: SharedFlow<String> = _errors.asSharedFlow()
    // Сигнал готовности: true = сервис найден и subscribe отправлена, false = ошибка.
    private val ready = Channel<Boolean>(1)
    private val _frames = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val frames: SharedFlow<String> = _frames.asSharedFlow()
    /**
     * Replay lets a collector that subscribes after connect() returns still see the last 64
     * discovery lines.
     */
    private val _discovery = MutableSharedFlow<String>(extraBufferCapacity = 64, replay = 64)
    val discovery: SharedFlow<String> = _discovery.asSharedFlow()

    /**
     * Descriptor writes waiting to be issued; each is started only when the previous one completes
     * in onDescriptorWrite.
     */
    private val pendingCccd = ArrayDeque<Pair<BluetoothGattDescriptor, ByteArray>>()

    companion object {
        // Bytes per write, sized for the default 23-byte ATT MTU minus its 3-byte header; it stays
        // 20 even after a larger MTU is negotiated.
        private const val WRITE_CHUNK = 20
        // Standard Client Characteristic Configuration Descriptor, whose value turns notifications
        // or indications on.
        internal val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    @SuppressLint("MissingPermission")
    override suspend fun connect(): List<String> = withContext(Dispatchers.IO) {
        // Missing Bluetooth service, missing adapter or a disabled adapter all throw before any
        // connection is attempted.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: throw IllegalStateException("Bluetooth недоступен")
        val adapter = manager.adapter ?: throw IllegalStateException("Bluetooth-адаптер не найден")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth выключен")

        val device = adapter.getRemoteDevice(target.address)
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connectedFlag.set(true)
                        // Discovery normally starts from onMtuChanged; if the MTU request cannot
                        // be issued, it starts here so the chain still proceeds.
                        if (!g.requestMtu(247)) g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connectedFlag.set(false)
                        // сообщаем ожидающему connect(), что подключение не удалось
                        ready.trySend(false)
                        if (!closing.get()) {
                            _errors.tryEmit("BLE: соединение потеряно (status=$status)")
                        }
                    }
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // Discovery starts whatever the MTU status is.
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ready.trySend(false)
                    return
                }
                // Drops writes queued by an earlier discovery on this transport.
                pendingCccd.clear()
                _discovery.tryEmit("Сервисы: ${g.services.size}")
                var notifyCount = 0
                for (svc in g.services) {
                    _discovery.tryEmit("service ${svc.uuid}")
                    for (ch in svc.characteristics) {
                        val props = describeProps(ch)
                        _discovery.tryEmit("  char ${ch.uuid} [$props]")
                        val canWrite = (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        val canWriteNR = (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        if (writeChar == null && (canWrite || canWriteNR)) writeChar = ch
                        val canNotify = (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                                (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        if (canNotify) {
                            g.setCharacteristicNotification(ch, true)
                            val desc = ch.getDescriptor(CCCD_UUID)
                            if (desc != null) {
                                // Indication is chosen only when indicate is offered without
                                // notify; a characteristic with both gets
                                // ENABLE_NOTIFICATION_VALUE.
                                val isIndicate = (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
                                        (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                                val value = if (isIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                pendingCccd.addLast(desc to value)
                            }
                            // A characteristic without a CCCD still counts here and gets local
                            // notification enabled, but queues no descriptor write.
                            notifyCount++
                        }
                    }
                }
                // Starts the CCCD chain; with writes queued, readiness is signalled when the last
                // one completes, so no command write overlaps a pending subscription.
                // Готов, если нашли запись или хотя бы одну notify-характеристику.
                if (!writeNextCccd(g)) ready.trySend((writeChar != null) || (notifyCount > 0))
            }

            override fun onDescriptorWrite(
                g: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                // Each completion starts the next queued write whatever its status; when none
                // remain, readiness is reported as true.
                if (!writeNextCccd(g)) ready.trySend(true)
            }

            @SuppressLint("MissingPermission")
            private fun writeNextCccd(g: BluetoothGatt): Boolean {
                // An empty queue ends the chain, including on the callback for the last write, and
                // returns false.
                val next = pendingCccd.removeFirstOrNull() ?: return false
                val (desc, value) = next
                // On Android 13 and later the value is passed with the call; older versions set it
                // on the descriptor first.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(desc, value)
                } else {
                    @Suppress("DEPRECATION")
                    desc.value = value
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(desc)
                }
                // True means a write was issued and the chain continues in onDescriptorWrite.
                return true
            }

            // Older Android versions deliver notifications here with the data in ch.value; each
            // notification becomes one hex frame.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                ch: BluetoothGattCharacteristic,
            ) {
                @Suppress("DEPRECATION")
                ch.value?.let { _frames.tryEmit(bytesToHex(it)) }
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                ch: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                _frames.tryEmit(bytesToHex(value))
            }
        }

        // Cleared so that link loss during this session is reported as an error.
        closing.set(false)
        // Drops a readiness result left from an earlier session, such as its disconnect.
        while (ready.tryReceive().isSuccess) { }
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces a Low Energy link.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // Дожидаемся инициализации сервиса (discover + subscribe), а не просто GATT-соединения.
        val ok = runCatching { withTimeoutOrNull(10_000) { ready.receive() } }.getOrNull() ?: false
        if (!ok) {
            // Teardown failures are ignored, so the caller sees the IllegalStateException below.
            runCatching {
                gatt?.disconnect()
                gatt?.close()
            }
            gatt = null
            throw IllegalStateException("BLE: сервис не инициализирован (нет notify/write характеристик)")
        }
        // writeChar may be null here when only notify characteristics were found.
        return@withContext listOf(
            "BLE подключён: ${target.name} (${target.address})",
            "Записывающая характеристика: ${writeChar?.uuid ?: "не найдена"}",
            "Ниже — список сервисов и характеристик, подписка на notify включена.",
        )
    }

    /**
     * Lists the flags in a fixed order; a characteristic with write and notify gives
     * "write,notify".
     */
    private fun describeProps(ch: BluetoothGattCharacteristic): String {
        val sb = ArrayList<String>()
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) sb.add("write")
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) sb.add("write-no-rsp")
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) sb.add("notify")
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) sb.add("indicate")
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) sb.add("read")
        return sb.joinToString(",")
    }

    @SuppressLint("MissingPermission")
    override suspend fun disconnect() = withContext(Dispatchers.IO) {
        // Each runCatching isolates a failure so the remaining steps still run; once the handles
        // are cleared, writeHex returns false.
        connectedFlag.set(false)
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        writeChar = null
        closing.set(true)
        connectedFlag.set(false)
    }

    override val isConnected: Boolean get() = connectedFlag.get()

    @SuppressLint("MissingPermission")
    override suspend fun writeHex(hex: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false without writing if the hex does not parse, there is no connection, or
        // there is no writable characteristic.
        val bytes = hexToBytes(hex) ?: return@withContext false
        val g = gatt ?: return@withContext false
        val ch = writeChar ?: return@withContext false
        // WRITE_TYPE_DEFAULT, если характеристика поддерживает запись с ответом, иначе WRITE_TYPE_NO_RESPONSE.
        // Возвращаемое значение writeCharacteristic — немедленный статус вызова, не результат записи.
        @Suppress("DEPRECATION")
        ch.writeType = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // For 45 bytes the chunks are 0–20, 20–40 and 40–45; offset then becomes 60 and the loop
        // ends.
        var offset = 0
        while (offset < bytes.size) {
            val chunk = bytes.copyOfRange(offset, minOf(offset + WRITE_CHUNK, bytes.size))
            @Suppress("DEPRECATION")
            ch.value = chunk
            // False means the call could not be issued, for example while another GATT operation
            // is pending; the method stops, and chunks already sent are not undone.
            val ok = runCatching { @Suppress("DEPRECATION") g.writeCharacteristic(ch) }.getOrDefault(false)
            if (!ok) return@withContext false
            offset += WRITE_CHUNK
            // Chunks are spaced 30 ms apart, including after the last one.
            delay(30)
        }
        // True only means every chunk call was accepted, not that the device received the data.
        true
    }
}
