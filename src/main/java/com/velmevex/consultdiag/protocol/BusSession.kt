/*
 * Tracks the adapter's protocol mode and CAN headers so that AT commands are sent only when the
 * target actually changes. switchTo first calls ensureCanProtocol, then picks tx/rx from a
 * per-module override or the profile, and returns early when the cached headers already match.
 * applyAtState keeps that cache in step when callers send their own AT commands.
 * resetForInitialize clears headers and flags but keeps the protocol mode. The mutex is only
 * exposed here; nothing in this class locks it.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.VehicleProfile
import java.util.Locale
import kotlinx.coroutines.sync.Mutex

// Состояние CAN-шины: режим протокола, заголовки, последнее напряжение.
class BusSession(private val transport: ElmTransport) {
    // Общий мьютекс шины: удерживается на время пошагового обмена, чтобы ответы не смешивались.
    val mutex = Mutex()

    /**
     * Starts at "6", so ensureCanProtocol sends nothing until some other mode is recorded, for
     * example by applyAtState("ATSP5").
     */
    var currentProtocolMode = "6"

    /**
     * Null means the header is unknown, which forces the next switchTo to resend it.
     */
    var currentTxHeader: String? = null
    var currentRxHeader: String? = null
    var lastVoltage: Double = 13.8
        private set
    var abs2101Unsupported = false
    var powerBalanceActive = false

    // Переменные сессии для запросов UDS
    var srsKLineHeader: String? = null
    var srsCanOverride: Pair<String, String>? = null
    var absCanOverride: Pair<String, String>? = null

    /**
     * With the headers cleared, the next switchTo always sends the full header setup again.
     */
    fun resetForInitialize() {
        currentTxHeader = null
        currentRxHeader = null
        abs2101Unsupported = false
        powerBalanceActive = false
        // currentProtocolMode намеренно НЕ сбрасывается.
    }

    suspend fun ensureCanProtocol() {
        if (currentProtocolMode == "6") return
        transport.sendCommand("ATSP6", 1200)
        transport.sendCommand("ATH1", 1000)
        transport.sendCommand("ATCAF1", 1000)
        currentProtocolMode = "6"
        // A protocol change invalidates the headers, so the next switchTo sends them again.
        currentTxHeader = null
        currentRxHeader = null
    }

    /**
     * In an override pair, first is the tx header and second is the rx header; only SRS and ABS
     * check an override.
     */
    fun effectiveTx(profile: VehicleProfile, module: EcuModule): String = when (module) {
        EcuModule.SRS -> srsCanOverride?.first ?: profile.addresses.txFor(module)
        EcuModule.ABS -> absCanOverride?.first ?: profile.addresses.txFor(module)
        else -> profile.addresses.txFor(module)
    }

    fun effectiveRx(profile: VehicleProfile, module: EcuModule): String = when (module) {
        EcuModule.SRS -> srsCanOverride?.second ?: profile.addresses.rxFor(module)
        EcuModule.ABS -> absCanOverride?.second ?: profile.addresses.rxFor(module)
        else -> profile.addresses.rxFor(module)
    }

    suspend fun switchTo(profile: VehicleProfile, module: EcuModule) {
        ensureCanProtocol()
        val tx = effectiveTx(profile, module)
        val rx = effectiveRx(profile, module)
        // Resending is skipped only when both headers match; a change in either one resends all
        // five commands.
        if (tx == currentTxHeader && rx == currentRxHeader) return
        transport.sendCommand("ATSH$tx", 1000)
        transport.sendCommand("ATCRA$rx", 1000)
        // Flow control uses the same tx header, with fixed flow-control data, in user-defined mode
        // 1.
        transport.sendCommand("ATFCSH$tx", 1000)
        transport.sendCommand("ATFCSD300000", 1000)
        transport.sendCommand("ATFCSM1", 1000)
        currentTxHeader = tx
        currentRxHeader = rx
    }

    suspend fun readBatteryVoltage(): Double? {
        val response = transport.sendCommand("ATRV", 1000)
        val parsed = parseVoltage(response)
        if (parsed != null) lastVoltage = parsed
        return parsed
    }

    /**
     * Returns null when the operation may proceed, otherwise a refusal message.
     */
    suspend fun requireStationary(profile: VehicleProfile, operation: String): String? {
        switchTo(profile, EcuModule.ECM)
        val response = transport.sendCommand("010D", 1200)
        val payload = IsoTpParser.extractCanPayload(response, profile.addresses.rxFor(EcuModule.ECM))
        // A valid reply looks like 41 0D 03. Too few bytes, a negative response or the wrong
        // service or PID blocks the operation.
        if (payload.size < 3 || IsoTpParser.isNegativeResponse(payload) || payload[0].toInt() and 0xFF != 0x41 || payload[1].toInt() and 0xFF != 0x0D) {
            return "$operation заблокировано: не удалось подтвердить, что автомобиль стоит"
        }
        val speed = payload[2].toInt() and 0xFF
        // For example, 5 km/h passes and 6 km/h is blocked.
        if (speed > MAX_STATIONARY_SPEED_KMH) {
            return "$operation заблокировано: автомобиль движется ($speed км/ч)"
        }
        return null
    }

    fun rememberVoltage(value: Double?) {
        if (value != null) lastVoltage = value
    }

    // Обновляет отслеживаемый режим/заголовки, когда сервис отправляет свой собственный AT-переключатель
    // мимо switchTo()/ensureCanProtocol() (например ATSP5, ATSH7E0).
    fun applyAtState(command: String) {
        val clean = command.trim().uppercase(Locale.US)
        when {
            clean.startsWith("ATSP") -> {
                // "ATSP 5" gives "5". Any mode other than 5 or 6 leaves the state unchanged.
                val mode = clean.removePrefix("ATSP").trim().take(1)
                if (mode == "5" || mode == "6") {
                    currentProtocolMode = mode
                    currentTxHeader = null
                    currentRxHeader = null
                }
            }
            clean.startsWith("ATSH") -> {
                val value = clean.removePrefix("ATSH").trim().replace(" ", "")
                // "ATSH 7E0" stores "7E0", and "ATSH18DA10F1" stores all 8 characters. A
                // 4-character value is cut to 3.
                currentTxHeader = if (value.isEmpty()) null else value.take(if (value.length > 4) 8 else 3)
            }
            clean.startsWith("ATCRA") -> {
                val value = clean.removePrefix("ATCRA").trim().replace(" ", "")
                currentRxHeader = if (value.isEmpty()) null else value
            }
        }
    }

    /**
     * "12.6V" gives 12.6. An empty reply or text that is not a number gives null.
     */
    fun parseVoltage(raw: String): Double? {
        val line = IsoTpParser.cleanResponse(raw).firstOrNull() ?: return null
        return line.uppercase(Locale.US).replace("V", "").trim().toDoubleOrNull()
    }

    private companion object {
        const val MAX_STATIONARY_SPEED_KMH = 5
    }
}
