/*
 * Holds the state of a Bluetooth session with a gas-equipment ECU and exposes each value to the UI
 * as a read-only StateFlow over a mutable one. refreshDevices lists the paired adapters. connect
 * builds an SPP or BLE transport for the chosen target, starts frame collection and a no-data
 * status check, writes the parser's handshake frames and then starts the poll loop.
 * disconnectInternal reverses this: it cancels both jobs, may send a detach frame, resets the
 * shared frame assembler and closes the transport. The auto-poll flag also picks the parser, so it
 * decides the handshake, the poll frames and whether detach is sent.
 */
package com.velmevex.consultdiag.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velmevex.consultdiag.protocol.BluetoothDeviceScanner
import com.velmevex.consultdiag.protocol.DigitronicIqStubProtocol
import com.velmevex.consultdiag.protocol.DigitronicStagProtocol
import com.velmevex.consultdiag.protocol.GasAdapterKind
import com.velmevex.consultdiag.protocol.GasAdapterTarget
import com.velmevex.consultdiag.protocol.GasAdapterTransport
import com.velmevex.consultdiag.protocol.GasBleTransport
import com.velmevex.consultdiag.protocol.GasEcuProtocol
import com.velmevex.consultdiag.protocol.GasEcuReading
import com.velmevex.consultdiag.protocol.GasLiveBridge
import com.velmevex.consultdiag.protocol.GasSppTransport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Диагностика ГБО через Bluetooth-адаптеры.
 *
 * Обмен — через [GasSppTransport] (Bluetooth Classic) или [GasBleTransport] (BLE).
 * Парсинг ECU — [DigitronicStagProtocol] или [DigitronicIqStubProtocol].
 */
class GasAdapterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set to empty when the permission is missing or Bluetooth is off, so the list never shows
     * stale targets from an earlier scan.
     */
    private val _devices = MutableStateFlow<List<GasAdapterTarget>>(emptyList())
    val devices: StateFlow<List<GasAdapterTarget>> = _devices.asStateFlow()

    /**
     * These flows are internal rather than private so that code elsewhere in the module, such as
     * the frame collection and poll helpers, can write them.
     */
    internal val _kind = MutableStateFlow(GasAdapterKind.BT_CLASSIC)
    val kind: StateFlow<GasAdapterKind> = _kind.asStateFlow()

    internal val _status = MutableStateFlow("Адаптер не подключён")
    val status: StateFlow<String> = _status.asStateFlow()

    internal val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * True only while a connect coroutine runs; connect returns at once while it is set.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    /** Текущие показания ECU. */
    internal val _reading = MutableStateFlow<GasEcuReading?>(null)
    val reading: StateFlow<GasEcuReading?> = _reading.asStateFlow()

    /** Счётчик полученных кадров. */
    internal val _frameCount = MutableStateFlow(0)
    val frameCount: StateFlow<Int> = _frameCount.asStateFlow()

    /** Последний hex-кадр. */
    internal val _lastFrame = MutableStateFlow("")
    val lastFrame: StateFlow<String> = _lastFrame.asStateFlow()

    /** Путь к файлу последнего сохранённого лога. */
    private val _savedLogPath = MutableStateFlow<String?>(null)
    val savedLogPath: StateFlow<String?> = _savedLogPath.asStateFlow()

    /** Статус ошибок ГБО. */
    internal val _errorStatus = MutableStateFlow<String?>(null)
    val errorStatus: StateFlow<String?> = _errorStatus.asStateFlow()

    /** Авто-опрос; заодно выбирает парсер. */
    internal val _autoPollEnabled = MutableStateFlow(true)
    val autoPollEnabled: StateFlow<Boolean> = _autoPollEnabled.asStateFlow()

    /** SPP RFCOMM канал адаптера (0..2). */
    private val _sppChannel = MutableStateFlow(0)
    val sppChannel: StateFlow<Int> = _sppChannel.asStateFlow()

    /**
     * Clamps to the supported RFCOMM channels, for example 5 becomes 2 and -1 becomes 0. It only
     * takes effect on the next SPP connect.
     */
    fun setSppChannel(channel: Int) {
        _sppChannel.value = channel.coerceIn(0, 2)
    }

    /**
     * One assembler is shared across sessions, so disconnectInternal resets it and leftover
     * partial bytes cannot join the next session's frames.
     */
    internal val frameAssembler = DigitronicStagProtocol.D2FrameAssembler()
    /**
     * Assigned only after transport.connect() succeeds, and cleared again on disconnect or when
     * the ViewModel is cleared.
     */
    private var transport: GasAdapterTransport? = null
    private var collectJob: Job? = null
    private var pollJob: Job? = null

    init {
        refreshDevices()
    }

    /** Активный парсер по режиму опроса. */
    internal fun currentParser(): GasEcuProtocol =
        if (_autoPollEnabled.value) DigitronicStagProtocol else DigitronicIqStubProtocol

    /**
     * Switching while connected restarts polling with the new parser's poll frames, but the
     * handshake is not sent again.
     */
    fun setAutoPollEnabled(enabled: Boolean) {
        _autoPollEnabled.value = enabled
        val t = transport
        if (t != null && t.isConnected) startPollLoop(t)
    }

    /**
     * Обновление списка сопряжённых устройств.
     */
    fun refreshDevices() {
        val app = getApplication<Application>()
        // Without the permission this returns at once, before any coroutine is launched.
        if (!BluetoothDeviceScanner.hasBluetoothPermission(app)) {
            _devices.value = emptyList()
            _status.value = "Нет разрешения Bluetooth (BLUETOOTH_CONNECT)"
            return
        }
        viewModelScope.launch {
            // A null result means Bluetooth is off or unavailable, while an empty list means none
            // are paired. A non-empty list leaves the status text as it was.
            val found = withContext(Dispatchers.IO) {
                pairedGasAdapterTargets(app, this@GasAdapterViewModel)
            }
            when {
                found == null -> {
                    _devices.value = emptyList()
                    _status.value = "Bluetooth выключен или недоступен"
                }
                else -> {
                    _devices.value = found
                    if (found.isEmpty()) {
                        _status.value = "Нет сопряжённых устройств — спарьте адаптер в настройках Android"
                    }
                }
            }
        }
    }

    /**
     * Only the device list is refreshed; an open connection is left as it is.
     */
    fun setKind(kind: GasAdapterKind) {
        _kind.value = kind
        refreshDevices()
    }

    fun connect(target: GasAdapterTarget) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            // Any earlier session is torn down first, including its detach frame, before the new
            // transport is created.
            disconnectInternal()
            _status.value = "Подключение к ${target.name}…"
            appendLog("=== Подключение: ${target.name} (${target.address}), ${target.kind.labelRu}")

            // The transport type comes from the target's own kind, not from the kind flow. SPP
            // uses the channel chosen at this moment.
            val t = when (target.kind) {
                GasAdapterKind.BT_CLASSIC ->
                    GasSppTransport(getApplication(), target, _sppChannel.value)
                GasAdapterKind.BLE ->
                    GasBleTransport(getApplication(), target)
            }
            try {
                // Each line returned by connect() is logged. An exception here skips the rest of
                // the block and lands in the generic catch.
                t.connect().forEach { appendLog("· $it") }
                transport = t
                _connected.value = true
                GasLiveBridge.setConnected(true)
                _status.value = "Подключено: ${target.name}"
                _errorStatus.value = null

                // The collector starts before the handshake is written, so replies to the
                // handshake are not lost.
                collectJob = viewModelScope.launch {
                    connectCollectFrames(t)
                }
                // Taken before the handshake, so any frame received during the next 4 s changes
                // the count and suppresses the no-data message.
                val frameBase = _frameCount.value
                viewModelScope.launch {
                    connectStatusCheck(frameBase, target)
                }

                // The parser is read once. Each handshake frame is written 200 ms apart, and a
                // failed write is logged but does not stop the sequence.
                val parser = currentParser()
                appendLog("· Протокол: ${parser.name}")
                for (hex in parser.handshakeFrames()) {
                    val ok = t.writeHex(hex)
                    appendLog("→ $hex${if (ok) "" else " [ОШИБКА ЗАПИСИ]"}")
                    delay(200)
                }
                startPollLoop(t)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure resets the connected flag and closes this attempt's transport.
                _connected.value = false
                _status.value = "Ошибка подключения: ${e.message}"
                appendLog("!!! ${e.message}")
                disconnectActiveTransport(t)
            } finally {
                // Runs on every path, including cancellation, so busy never stays stuck at true.
                _busy.value = false
            }
        }
    }

    private fun startPollLoop(t: GasAdapterTransport) {
        pollJob?.cancel()
        // A parser with no poll frames gets no poll loop, and the job cancelled above stays
        // cancelled.
        val frames = currentParser().pollFrames()
        if (frames.isEmpty()) return
        pollJob = viewModelScope.launch {
            pollLoop(t, this@GasAdapterViewModel, frames)
        }
    }

    fun disconnect() {
        viewModelScope.launch { disconnectInternal() }
    }

    /**
     * The jobs are cancelled before detach, so no poll write can interleave with the
     * session-closing frame.
     */
    private suspend fun disconnectInternal() {
        runCatching { pollJob?.cancel() }
        pollJob = null
        runCatching { collectJob?.cancel() }
        collectJob = null
        val prev = transport
        // Detach is sent only in auto-poll mode, since only that mode's parser uses it. The 80 ms
        // pause gives the write time to go out before the transport closes.
        if (prev != null && prev.isConnected && _autoPollEnabled.value) {
            runCatching {
                prev.writeHex(DigitronicStagProtocol.DETACH_HEX)
                appendLog("→ 73 00 00 04 01 00 73 EB (закрытие сессии)")
            }
            delay(80)
        }
        frameAssembler.reset()
        runCatching { prev?.disconnect() }
        transport = null
        _connected.value = false
        GasLiveBridge.setConnected(false)
        _status.value = "Адаптер отключён"
        _errorStatus.value = null
        appendLog("=== Отключено")
    }

    /** Ручная отсылка hex-кадра (для проверки связи). */
    fun sendHex(hex: String) {
        // Only the empty check is done here; malformed hex shows up as writeHex returning false.
        val cleaned = hex.trim()
        if (cleaned.isEmpty()) return
        val t = transport
        if (t == null || !t.isConnected) {
            _status.value = "Сначала подключите газовый адаптер"
            return
        }
        viewModelScope.launch {
            appendLog("→ $cleaned")
            val ok = t.writeHex(cleaned)
            if (!ok) {
                _status.value = "Не удалось отправить команду (проверьте hex и характеристику записи)"
            }
        }
    }

    /** Запрос ошибок ГБО (0x40). */
    fun readGasDtcs() {
        val t = transport
        if (t == null || !t.isConnected) {
            _status.value = "Сначала подключите газовый адаптер"
            return
        }
        viewModelScope.launch {
            // The logged text is fixed and describes the request; the bytes sent come from
            // DTC_READ_HEX.
            appendLog("→ 73 00 00 03 40 02 B8 (опрос ошибок ГБО 0x40)")
            val ok = t.writeHex(DigitronicStagProtocol.DTC_READ_HEX)
            if (!ok) {
                _status.value = "Не удалось отправить запрос ошибок ГБО"
            } else {
                _status.value = "Запрос ошибок ГБО отправлен..."
            }
        }
    }

    /** Сброс ошибок ГБО (0x41). */
    fun clearGasDtcs() {
        val t = transport
        if (t == null || !t.isConnected) {
            _status.value = "Сначала подключите газовый адаптер"
            return
        }
        viewModelScope.launch {
            appendLog("→ 73 00 00 03 41 00 B7 (сброс ошибок ГБО 0x41)")
            val ok = t.writeHex(DigitronicStagProtocol.DTC_CLEAR_HEX)
            if (ok) {
                // The reply to the clear is not awaited. The prompt is published to the bridge so
                // other screens see that a fresh read is needed.
                _errorStatus.value = "Отправлена команда сброса ошибок ГБО; повторите чтение."
                GasLiveBridge.publishErrors(_errorStatus.value)
            } else {
                _status.value = "Не удалось отправить сброс ошибок ГБО"
            }
        }
    }

    /**
     * Resets the display counters and the reading, but leaves the connection and the saved log
     * path unchanged.
     */
    fun clearLog() {
        _log.value = emptyList()
        _frameCount.value = 0
        _lastFrame.value = ""
        _reading.value = null
    }

    fun saveLog() {
        val lines = _log.value
        if (lines.isEmpty()) {
            _status.value = "Лог пуст — нечего сохранять"
            return
        }
        // The lines were captured before the launch, so lines logged while saving are not in the
        // file. The file name is stamped to the second, so two saves in the same second share a
        // name.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val dir = File(getApplication<Application>().getExternalFilesDir(null), "logs").also { it.mkdirs() }
                val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val file = File(dir, "gas_adapter_$ts.txt")
                file.writeText(lines.joinToString("\n"))
                _savedLogPath.value = file.absolutePath
                _status.value = "Лог сохранён: ${file.name}"
            }.onFailure { e ->
                _status.value = "Не удалось сохранить лог: ${e.message}"
            }
        }
    }

    internal fun appendLog(line: String) {
        val next = _log.value + line
        _log.value = if (next.size > MAX_LOG_LINES) next.takeLast(MAX_LOG_LINES) else next
    }

    /**
     * viewModelScope is already cancelled at this point, so the transport is closed on a separate
     * IO scope. No detach frame is sent on this path.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        collectJob?.cancel()
        GasLiveBridge.setConnected(false)
        val t = transport
        transport = null
        t?.let { CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { it.disconnect() } } }
    }

    private companion object {
        const val MAX_LOG_LINES = 300
    }
}
