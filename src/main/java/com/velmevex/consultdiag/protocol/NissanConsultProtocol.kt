/*
 * Talks to Nissan control units through an ELM327 adapter: each public method here either takes
 * the BusSession mutex or hands off to DtcReader or EcuInfoReader, sets headers or protocol, sends
 * requests through request() and decodes positive replies into model objects or Result messages.
 * BusSession holds the protocol mode, current headers, ABS and SRS address overrides and the last
 * voltage, so header commands are skipped when nothing changed. Private helpers, above all those
 * ending in Locked, expect the caller to hold the mutex already. After selectKLine, the K-Line
 * requests run in a try block whose finally calls ensureCanProtocol.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.analysis.ExtraModulesDecoder
import com.velmevex.consultdiag.analysis.KwpMaskDecoder
import com.velmevex.consultdiag.analysis.LevelizerAnalyzer
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.BcmActiveCommand
import com.velmevex.consultdiag.model.BcmComfortSettings
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.SrsCircuit
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.VehicleProfile
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Протокол Consult III / OBD-II / KWP / UDS поверх ELM327: инициализация адаптера, живые данные,
 * ошибки, сервисные функции ECM/CVT, блоки ABS, SRS, BCM, доп. блоки и корректор фар.
 * Каждый публичный метод держит мьютекс шины на время своего обмена.
 */
class NissanConsultProtocol(private val transport: ElmTransport) {

    /**
     * All three helpers share this session and transport, so header and protocol state seen by one
     * is the state left by another.
     */
    private val session = BusSession(transport)
    private val dtcReader = DtcReader(session, transport)
    private val ecuInfo = EcuInfoReader(session, transport, dtcReader)

    /** Заголовок, выбранный в терминале командой ATSH; null — запросы терминала идут в ECM. */
    private var terminalHeader: String? = null

    /** CAN-пара SRS, найденная autoDetectSrsModule; null — не найдена или SRS на K-Line. */
    val detectedSrsCan: Pair<String, String>?
        get() = session.srsCanOverride

    // ── Адаптер ──────────────────────────────────────────────────────────────────────────────

    suspend fun initialize(profile: VehicleProfile): ElmInitResult = session.mutex.withLock {
        session.resetForInitialize()
        // ATZ resets the adapter and gets the longest wait; the rest turn off echo, linefeeds and
        // spaces, turn headers on, fix protocol 6 (CAN 11-bit, 500 kbit/s) and enable CAN
        // auto-formatting.
        transport.sendCommand("ATZ", 3000)
        transport.sendCommand("ATE0", 1000)
        transport.sendCommand("ATL0", 1000)
        transport.sendCommand("ATS0", 1000)
        transport.sendCommand("ATH1", 1000)
        transport.sendCommand("ATSP6", 1200)
        transport.sendCommand("ATCAF1", 1000)
        // The mode is recorded without asking the adapter; sendTerminalCommand compares it with
        // "6" before routing requests to the ECM.
        session.currentProtocolMode = "6"
        // The first cleaned ATI line names the chip; an empty reply falls back to the text
        // "ELM327".
        val elm = IsoTpParser.cleanResponse(transport.sendCommand("ATI", 1000)).firstOrNull() ?: "ELM327"

        session.switchTo(profile, EcuModule.ECM)
        // Mode 01 PID 00 is the standard supported-PID request; a positive 0x41 reply within 3 s
        // is what ecuConnected reports.
        val probe = request("0100", profile.addresses.rxFor(EcuModule.ECM), 3000)
        val ecuConnected = probe.isPositive(0x41)

        // The ATDP text is preferred, then the numeric ATDPN, then a fixed "CAN 11/500" label when
        // neither gives a line.
        val description = IsoTpParser.cleanResponse(transport.sendCommand("ATDP", 1000)).firstOrNull()
            ?: IsoTpParser.cleanResponse(transport.sendCommand("ATDPN", 1000)).firstOrNull()
            ?: "CAN 11/500"
        val voltage = session.readBatteryVoltage()
        ElmInitResult(elm, description, voltage, ecuConnected)
    }

    suspend fun readBatteryVoltage(): Double? = session.mutex.withLock {
        session.readBatteryVoltage()
    }

    /**
     * Команда терминала. Запросы без своего ATSH уходят в ECM (на CAN); после ATSH из терминала — в выбранный
     * блок (фильтр приёма сбрасывается, опрос мог сменить заголовки между командами).
     */
    suspend fun sendTerminalCommand(command: String): String = session.mutex.withLock {
        // clean only decides how the command is routed; the adapter receives the command as typed.
        val clean = command.trim().uppercase(Locale.US).replace(" ", "")
        if (!clean.startsWith("AT")) {
            val tx = terminalHeader
            if (tx == null) {
                // Without a terminal header, requests in CAN mode go to the ECM pair; in any other
                // mode the adapter's current headers are left alone.
                if (session.currentProtocolMode == "6") selectCan(EcuModule.ECM.defaultTxHeader, EcuModule.ECM.defaultRxHeader)
            } else if (session.currentTxHeader != tx || session.currentRxHeader != null) {
                // The chosen header is re-sent when polling changed the TX header or set an RX
                // filter; ATCRA with no address clears the filter so replies from any ID get
                // through.
                transport.sendCommand("ATSH$tx", 1000)
                transport.sendCommand("ATCRA", 1000)
                session.currentTxHeader = tx
                session.currentRxHeader = null
            }
        }
        val response = transport.sendCommand(command, 4000)
        // Ручные AT-команды меняют заголовки и протокол адаптера.
        session.applyAtState(command)
        // After a manual ATSH, the TX header held by the session once applyAtState has run becomes
        // the terminal target, and the filter is cleared so a stale ATCRA address cannot drop the
        // module's reply.
        if (clean.startsWith("ATSH")) {
            terminalHeader = session.currentTxHeader
            transport.sendCommand("ATCRA", 1000)
            session.currentRxHeader = null
        } else if (clean == "ATZ" || clean == "ATD" || clean.startsWith("ATSP")) {
            terminalHeader = null
        }
        response
    }

    /** Монитор CAN (ATMA) на [durationMs] мс. */
    suspend fun readRawStream(durationMs: Long): String = session.mutex.withLock {
        // Whatever ATMA returns within 300 ms is kept and placed before the stream, each cleaned
        // line ending with CRLF.
        val first = transport.sendCommand("ATMA", 300)
        val stream = transport.readRawStream(durationMs)
        // Любой символ останавливает мониторинг.
        transport.sendCommand("ATI", 1000)
        IsoTpParser.cleanResponse(first).joinToString("") { "$it\r\n" } + stream
    }

    // ── Живые данные ECM / CVT ───────────────────────────────────────────────────────────────

    suspend fun readSensors(profile: VehicleProfile, focus: PollingFocus): List<SensorItem> = session.mutex.withLock {
        val items = ArrayList<SensorItem>()
        // The ECM headers are selected first because the previous call may have left another
        // module selected.
        session.switchTo(profile, EcuModule.ECM)
        val rx = profile.addresses.rxFor(EcuModule.ECM)
        for (spec in OBD_SENSORS) {
            val p = request(spec.command, rx, 1000)
            // A PID with a missing, negative or short reply is skipped, so the list holds only
            // what the ECM answered.
            val value = decodeSpec(spec, p) ?: continue
            items += sensorItem(spec.id, spec.name, false, EcuModule.ECM, spec.command, value, spec.unit, spec.min, spec.max, spec.decimals)
        }
        if (profile.isNissanProfile) {
            for (spec in CONSULT_SENSORS) {
                val p = request(spec.command, rx, 1000)
                val value = decodeSpec(spec, p) ?: continue
                items += sensorItem(spec.id, spec.name, true, EcuModule.ECM, spec.command, value, spec.unit, spec.min, spec.max, spec.decimals)
            }
            val vvt = request("2101", rx, 1500)
            // After 61 01, bytes 2 to 5 are intake timing B1/B2 and solenoid duty B1/B2, used as
            // raw byte values; the size check guarantees those indices exist.
            if (vvt.isPositive(0x61) && vvt.size >= 6) {
                val d = vvt.u8List()
                items += sensorItem("vvt_b1", "Фазы ГРМ впуск B1 (INT/V TIM)", true, EcuModule.ECM, "2101", d[2].toDouble(), "°", -10.0, 60.0, 0)
                items += sensorItem("vvt_b2", "Фазы ГРМ впуск B2 (INT/V TIM)", true, EcuModule.ECM, "2101", d[3].toDouble(), "°", -10.0, 60.0, 0)
                items += sensorItem("vvt_sol_b1", "Клапан VVT B1 (INT/V SOL)", true, EcuModule.ECM, "2101", d[4].toDouble(), "%", 0.0, 100.0, 0)
                items += sensorItem("vvt_sol_b2", "Клапан VVT B2 (INT/V SOL)", true, EcuModule.ECM, "2101", d[5].toDouble(), "%", 0.0, 100.0, 0)
            }
        }
        // The adapter voltage is added whenever ATRV gives a value, whether or not the ECU
        // answered.
        session.readBatteryVoltage()?.let { v ->
            items += sensorItem("elm_voltage", "Напряжение ELM (ATRV)", false, EcuModule.ECM, "ATRV", v, "В", 0.0, 20.0, 1)
        }
        // CVT values are added only for DASHBOARD and ALL_SENSORS; readCvtLocked is called instead
        // of readCvtData because the coroutine Mutex is not reentrant and the lock is already
        // held.
        if (profile.isNissanProfile && (focus == PollingFocus.DASHBOARD || focus == PollingFocus.ALL_SENSORS)) {
            val cvt = readCvtLocked(profile, SpeedSource.CVT)
            if (cvt.isResponding) items += cvtSensors(cvt)
        }
        items
    }

    suspend fun readCvtData(profile: VehicleProfile, speedSource: SpeedSource): CvtData = session.mutex.withLock {
        readCvtLocked(profile, speedSource)
    }

    suspend fun readMisfireData(profile: VehicleProfile): MisfireData = session.mutex.withLock {
        session.switchTo(profile, EcuModule.ECM)
        val rx = profile.addresses.rxFor(EcuModule.ECM)
        // The count is clamped to 1..8, so the monitor IDs run from A2 up to at most A9.
        val count = profile.cylinderCount.coerceIn(1, 8)
        val current = ArrayList<Int>()
        val ewma = ArrayList<Int>()
        var responding = false
        // Mode 06: монитор A2 — цилиндр 1, A3 — цилиндр 2 и т. д.
        for (i in 0 until count) {
            val p = request("06%02X".format(0xA2 + i), rx, 1500)
            // A single positive 0x46 reply marks the ECM as responding; every cylinder still adds
            // one pair, so list indices stay aligned with cylinder numbers.
            if (p.isPositive(0x46)) responding = true
            val (e, c) = IsoTpParser.parseMode06Misfires(p)
            ewma += e
            current += c
        }
        val rpmP = request("010C", rx, 1000)
        // RPM is (A × 256 + B) / 4: bytes 1A F8 give 6904 / 4 = 1726; a missing reply gives 0.
        val rpm = if (rpmP.isPositive(0x41) && rpmP.size >= 4) rpmP.u16(2) / 4 else 0
        val ectP = request("0105", rx, 1000)
        // Coolant is A − 40, so 0x5A (90) reads 50 °C; a missing reply gives 0.0.
        val ect = if (ectP.isPositive(0x41) && ectP.size >= 3) (ectP.u8(2) - 40).toDouble() else 0.0
        // The cached variant is used because the mutex is already held; only codes starting with
        // P030 are kept.
        val misfireDtcs = dtcReader.readCachedLocked(profile, EcuModule.ECM)
            .filter { it.code.startsWith("P030") }
        // maxCylinderIndex is the zero-based index of the first cylinder with the highest current
        // count, and null when no count is above zero.
        val maxCurrent = current.maxOrNull() ?: 0
        MisfireData(
            isResponding = responding,
            cylinderCount = count,
            currentCounts = current,
            historyCounts = ewma,
            ewmaCounts = ewma,
            totalCurrent = current.sum(),
            totalHistory = ewma.sum(),
            maxCylinderIndex = if (maxCurrent > 0) current.indexOf(maxCurrent) else null,
            misfireDtcs = misfireDtcs,
            engineRpm = rpm,
            coolantTempC = ect,
            lastError = if (responding) null else "ЭБУ не ответил на запросы Mode 06",
            lastUpdateMs = System.currentTimeMillis()
        )
    }

    /** Полный ответ 41 01 A B C D для PetrolDiagnostics.decodeReadinessPid01; null — нет ответа. */
    suspend fun readReadinessPid01(profile: VehicleProfile): ByteArray? = session.mutex.withLock {
        session.switchTo(profile, EcuModule.ECM)
        val p = request("0101", profile.addresses.rxFor(EcuModule.ECM), 1500)
        // Only a 41 01 reply with at least 6 bytes, so that data bytes A to D are present, is
        // returned.
        if (p.isPositive(0x41) && p.size >= 6 && p.u8(1) == 0x01) p else null
    }

    /** Отладочный HEX-дамп: маски DID 22 11xx, ответы поддерживаемых DID и 21 01. */
    suspend fun scanEcmVvtPids(profile: VehicleProfile): String = session.mutex.withLock {
        session.switchTo(profile, EcuModule.ECM)
        val rx = profile.addresses.rxFor(EcuModule.ECM)
        val sb = StringBuilder()
        val dids = ArrayList<Int>()
        // Both support masks are read; DIDs that are multiples of 0x20, such as 1100 and 1120, are
        // dropped from the list to query.
        for (mask in listOf("221100", "221120")) {
            val p = request(mask, rx, 1500)
            sb.append(mask).append(" → ").append(hexOrNone(p)).append('\n')
            dids += KwpMaskDecoder.decodeUds22SupportedDids(p).filter { it and 0x1F != 0 }
        }
        // At most 64 distinct DIDs are queried, 1 s each, which bounds the dump time; only
        // positive 0x62 replies leave a line.
        for (did in dids.distinct().take(64)) {
            val cmd = "22%04X".format(did)
            val p = request(cmd, rx, 1000)
            if (p.isPositive(0x62)) sb.append(cmd).append(" → ").append(IsoTpParser.toHexString(p)).append('\n')
        }
        sb.append("2101 → ").append(hexOrNone(request("2101", rx, 1500)))
        sb.toString()
    }

    // ── Ошибки, стоп-кадр, идентификаторы ────────────────────────────────────────────────────

    suspend fun readDtcReport(profile: VehicleProfile, module: EcuModule): DtcModuleScan =
        dtcReader.readReport(profile, module)

    suspend fun clearDtcsForModule(profile: VehicleProfile, module: EcuModule): Result<String> =
        dtcReader.clear(profile, module)

    suspend fun readFreezeFrame(profile: VehicleProfile): FreezeFrameData =
        ecuInfo.readFreezeFrame(profile)

    suspend fun readFreezeFrameForModule(profile: VehicleProfile, module: EcuModule): FreezeFrameData? =
        ecuInfo.readFreezeFrameForModule(profile, module)

    suspend fun readEcuIdentifiers(profile: VehicleProfile): EcuIdInfo =
        ecuInfo.readIdentifiers(profile)

    // ── Сервис ECM ──────────────────────────────────────────────────────────────────────────

    /**
     * Отключение цилиндров (баланс мощности). [disabled] — индексы с 0 (бит 0 — цилиндр 1).
     * Возвращает обороты после применения.
     */
    suspend fun setCylinderCutout(profile: VehicleProfile, disabled: Set<Int>): Result<Int> = session.mutex.withLock {
        // The stationary check is skipped for an empty set, so re-enabling all cylinders is never
        // refused.
        if (disabled.isNotEmpty()) {
            session.requireStationary(profile, "Отключение цилиндров")?.let { return@withLock Result.failure(IllegalStateException(it)) }
        }
        session.switchTo(profile, EcuModule.ECM)
        val rx = profile.addresses.rxFor(EcuModule.ECM)
        // Indices outside 0..7 are ignored; for {0, 2} the mask is 0b101, so the request is
        // 300205.
        val mask = disabled.filter { it in 0..7 }.fold(0) { acc, i -> acc or (1 shl i) }
        val p = request("3002%02X".format(mask), rx, 1500)
        if (!p.isPositive(0x70)) {
            return@withLock Result.failure(IllegalStateException("ECM не выполнил отключение цилиндров${nrcSuffix(p)}"))
        }
        // A zero mask clears powerBalanceActive, so sending an empty set marks normal running in
        // the session.
        session.powerBalanceActive = mask != 0
        // Обороты успевают отреагировать на отключение.
        delay(500)
        val rpmP = request("010C", rx, 1000)
        // A missing or short RPM reply still returns success with 0, since the cutout itself was
        // accepted.
        Result.success(if (rpmP.isPositive(0x41) && rpmP.size >= 4) rpmP.u16(2) / 4 else 0)
    }

    /**
     * deltaRpm / 10 truncates toward zero and only the low byte is sent: −50 becomes −5 = FB,
     * giving 3105FB, and 15 becomes 01.
     */
    suspend fun adjustTargetIdleRpm(profile: VehicleProfile, deltaRpm: Int): Result<String> = session.mutex.withLock {
        // Шаг коррекции — 10 об/мин, знаковый байт.
        ecmWorkSupportLocked(profile, "Коррекция оборотов ХХ", "3105%02X".format((deltaRpm / 10) and 0xFF), 0x71)
            .map { "Целевые обороты ХХ: %+d об/мин".format(deltaRpm) }
    }

    /**
     * The angle is sent as a two's-complement byte: −3 becomes FD, and values outside −128..127
     * wrap.
     */
    suspend fun adjustIgnitionTiming(profile: VehicleProfile, deltaDeg: Int): Result<String> = session.mutex.withLock {
        ecmWorkSupportLocked(profile, "Коррекция УОЗ", "3106%02X".format(deltaDeg and 0xFF), 0x71)
            .map { "Базовый УОЗ: %+d°".format(deltaDeg) }
    }

    suspend fun runIdleAirLearning(profile: VehicleProfile): Result<String> = session.mutex.withLock {
        ecmWorkSupportLocked(profile, "Обучение ХХ (IAVL)", "30030001", 0x70)
            .map { "Обучение ХХ (IAVL) выполнено" }
    }

    suspend fun clearEcmSelfLearning(profile: VehicleProfile): Result<String> = session.mutex.withLock {
        ecmWorkSupportLocked(profile, "Сброс самообучения ECM", "3B0100", 0x7B)
            .map { "Самообучение ECM сброшено" }
    }

    // ── Сервис CVT ──────────────────────────────────────────────────────────────────────────

    suspend fun resetCvtDeterioration(profile: VehicleProfile): Result<String> = session.mutex.withLock {
        // The stationary check runs before any header switch, so a refusal sends nothing on the
        // bus.
        session.requireStationary(profile, "Сброс счётчика старения CVTF")?.let { return@withLock Result.failure(IllegalStateException(it)) }
        session.switchTo(profile, EcuModule.CVT)
        val rx = profile.addresses.rxFor(EcuModule.CVT)
        // The 10 C0 reply is not checked; only the 31 01 01 reply decides the result.
        request("10C0", rx, 1200)
        val p = request("310101", rx, 2000)
        if (p.isPositive(0x71)) {
            Result.success("Счётчик старения CVTF сброшен")
        } else {
            Result.failure(IllegalStateException("CVT не сбросил счётчик старения${nrcSuffix(p)}"))
        }
    }

    suspend fun setCvtEngineBraking(profile: VehicleProfile, level: Int): Result<String> = session.mutex.withLock {
        session.switchTo(profile, EcuModule.CVT)
        val rx = profile.addresses.rxFor(EcuModule.CVT)
        request("10C0", rx, 1200)
        // The level is sent as its low byte: level 3 gives 3B0403.
        val p = request("3B04%02X".format(level and 0xFF), rx, 2000)
        if (p.isPositive(0x7B)) {
            Result.success("Торможение двигателем CVT: уровень $level")
        } else {
            Result.failure(IllegalStateException("CVT не принял уровень торможения двигателем${nrcSuffix(p)}"))
        }
    }

    // ── ABS ─────────────────────────────────────────────────────────────────────────────────

    suspend fun autoDetectAbsModule(profile: VehicleProfile): Result<Pair<String, String>> = session.mutex.withLock {
        // The profile pair, the module default and 741/761 are tried in that order; distinct()
        // keeps each address from being probed twice.
        val candidates = listOf(
            profile.addresses.absTx to profile.addresses.absRx,
            EcuModule.ABS.defaultTxHeader to EcuModule.ABS.defaultRxHeader,
            "741" to "761"
        ).distinct()
        for ((tx, rx) in candidates) {
            selectCan(tx, rx)
            // A silent 10 C0 falls back to 21 01, and any non-empty reply, even a negative one,
            // counts as a hit.
            val p = request("10C0", rx, 1000).takeIf { it.isNotEmpty() } ?: request("2101", rx, 1500)
            if (p.isNotEmpty()) {
                // Clearing the 21 01 flag lets readAbsLocked try 21 01 again at the newly found
                // address.
                session.absCanOverride = tx to rx
                session.abs2101Unsupported = false
                return@withLock Result.success(tx to rx)
            }
        }
        Result.failure(IllegalStateException("Блок ABS не ответил ни по одному адресу: " + candidates.joinToString { "${it.first}/${it.second}" }))
    }

    suspend fun readAbsData(profile: VehicleProfile): AbsData = session.mutex.withLock {
        readAbsLocked(profile)
    }

    /** Скан LID 21xx и DID 22xx блока ABS. */
    suspend fun scanAbsLids(profile: VehicleProfile): AbsData = session.mutex.withLock {
        // The normal ABS read runs first, and the scan then uses the same headers and receive ID.
        val base = readAbsLocked(profile)
        session.switchTo(profile, EcuModule.ABS)
        val rx = session.effectiveRx(profile, EcuModule.ABS)
        val lidMask = request("2100", rx, 1500)
        val lids = if (lidMask.isPositive(0x61)) KwpMaskDecoder.decodeSupportedLids(0, lidMask) else emptyList()
        val didMask = request("221100", rx, 1500)
        val dids = KwpMaskDecoder.decodeUds22SupportedDids(didMask)
        val extra = LinkedHashMap<String, String>()
        // Mask DIDs and the fixed ABS DIDs are merged and capped at 48; each positive reply keeps
        // the data after 62 and the two DID bytes, as hex without spaces.
        for (did in (dids + ABS_UDS_DIDS).distinct().take(48)) {
            val p = request("22%04X".format(did), rx, 1000)
            if (p.isPositive(0x62) && p.size > 3) extra["%04X".format(did)] = IsoTpParser.toHexString(p.copyOfRange(3, p.size)).replace(" ", "")
        }
        val steering = extra["1208"]?.hexToIntOrNull()
        val pressure = extra["1213"]?.hexToIntOrNull()
        // A one-byte supply value is tenths of a volt, so 8C gives 14.0 V; longer values are
        // millivolts, so 3692 gives 13.97 V.
        val supply = extra["111C"]?.let { hex -> hex.hexToIntOrNull()?.let { if (hex.length <= 2) it * 0.1 else it / 1000.0 } }
        val status = buildString {
            append("21xx: ").append(if (lids.isEmpty()) "нет ответа" else KwpMaskDecoder.formatLidList("21", lids))
            append(" • 22xx: ").append(if (dids.isEmpty()) "нет ответа" else dids.joinToString(", ") { "%04X".format(it) })
            append(" • Ответили DID: ").append(if (extra.isEmpty()) "нет" else extra.keys.joinToString(", "))
        }
        base.copy(
            udsSteeringRaw = steering,
            udsPressureRaw = pressure,
            udsSupplyV = supply,
            udsExtraDids = extra,
            lidScanStatus = status
        )
    }

    // ── SRS ─────────────────────────────────────────────────────────────────────────────────

    suspend fun autoDetectSrsModule(profile: VehicleProfile): Result<String> = session.mutex.withLock {
        val candidates = listOf(
            profile.addresses.srsTx to profile.addresses.srsRx,
            EcuModule.SRS.defaultTxHeader to EcuModule.SRS.defaultRxHeader
        ).distinct()
        for ((tx, rx) in candidates) {
            selectCan(tx, rx)
            val p = request("10C0", rx, 1000).takeIf { it.isNotEmpty() } ?: request("2101", rx, 1500)
            if (p.isNotEmpty()) {
                // A CAN hit clears srsKLineHeader so readSrsData uses CAN; the K-Line hit below
                // clears srsCanOverride for the same reason.
                session.srsCanOverride = tx to rx
                session.srsKLineHeader = null
                return@withLock Result.success("Найден блок SRS на CAN $tx/$rx")
            }
        }
        // SRS на K-Line (ISO 14230, адрес подушек 0x58).
        selectKLine(SRS_KLINE_HEADER)
        // K-Line start-up is slower, so 10 C0 gets 4 s; the filter is null because selectKLine
        // cleared it, and the finally restores CAN even if the request throws.
        val kline = try {
            request("10C0", null, 4000)
        } finally {
            session.ensureCanProtocol()
        }
        if (kline.isNotEmpty()) {
            session.srsKLineHeader = SRS_KLINE_HEADER
            session.srsCanOverride = null
            return@withLock Result.success("Найден блок SRS на K-Line $SRS_KLINE_HEADER")
        }
        Result.failure(
            IllegalStateException(
                "Блок SRS не найден: CAN " + candidates.joinToString { "${it.first}/${it.second}" } + ", K-Line $SRS_KLINE_HEADER"
            )
        )
    }

    suspend fun readSrsData(profile: VehicleProfile): SrsData = session.mutex.withLock {
        // A stored K-Line header wins over CAN; otherwise the CAN branch uses the session's
        // effective SRS addresses.
        val kLine = session.srsKLineHeader
        val p: ByteArray
        val bus: String
        if (kLine != null) {
            selectKLine(kLine)
            // On K-Line the 10 C0 reply is discarded and only the 21 01 reply is kept.
            p = try {
                request("10C0", null, 4000)
                request("2101", null, 2000)
            } finally {
                session.ensureCanProtocol()
            }
            bus = "K-Line $kLine"
        } else {
            session.switchTo(profile, EcuModule.SRS)
            val rx = session.effectiveRx(profile, EcuModule.SRS)
            val sessionReply = request("10C0", rx, 1200)
            // On CAN an empty 21 01 reply falls back to the 10 C0 reply, so isResponding reflects
            // either answer.
            p = request("2101", rx, 1500).takeIf { it.isNotEmpty() } ?: sessionReply
            bus = "CAN ${session.effectiveTx(profile, EcuModule.SRS)}/$rx"
        }
        val responding = p.isNotEmpty()
        // 61 01, байт состояния ремней/датчика, байт лампы/Crash, байт готовности, 8 сопротивлений ×0.1 Ом.
        val verified = p.size == 13 && p.isPositive(0x61) && p.u8(1) == 0x01
        // Exactly 13 bytes are needed: 61 01, three status bytes and eight circuit bytes; any
        // other reply returns only the raw hex with the layout unverified.
        if (!verified) {
            return@withLock SrsData(
                isResponding = responding,
                busDescription = bus,
                batteryVoltage = session.lastVoltage,
                rawHex = IsoTpParser.toHexString(p),
                lastUpdateMs = System.currentTimeMillis()
            )
        }
        val d = p.u8List()
        // Circuit i reads byte 5 + i in tenths of an ohm, so 0x14 (20) gives 2.0 Ω; the order
        // follows SRS_CIRCUITS.
        val circuits = SRS_CIRCUITS.mapIndexed { i, (id, name) -> SrsCircuit(id, name, d[5 + i] * 0.1) }
        // Bit 0 of byte 3 is the warning lamp and bit 1 crash data; systemOk also needs bit 0 of
        // byte 4 and every circuit's statusOk.
        val lamp = d[3] and 0x01 != 0
        SrsData(
            isResponding = true,
            layoutVerified = true,
            busDescription = bus,
            systemOk = d[4] and 0x01 != 0 && !lamp && circuits.all { it.statusOk },
            warningLampOn = lamp,
            crashDataRecorded = d[3] and 0x02 != 0,
            batteryVoltage = session.lastVoltage,
            driverBeltBuckled = d[2] and 0x01 != 0,
            passengerBeltBuckled = d[2] and 0x02 != 0,
            passengerOccupied = d[2] and 0x04 != 0,
            circuits = circuits,
            rawHex = IsoTpParser.toHexString(p),
            lastUpdateMs = System.currentTimeMillis()
        )
    }

    // ── BCM ─────────────────────────────────────────────────────────────────────────────────

    suspend fun readBcmData(profile: VehicleProfile): BcmData = session.mutex.withLock {
        readBcmLocked(profile)
    }

    suspend fun scanBcmSupportedLids(profile: VehicleProfile): BcmData = session.mutex.withLock {
        // readBcmLocked has already selected the BCM headers, so the masks go straight out.
        val data = readBcmLocked(profile)
        val rx = profile.addresses.rxFor(EcuModule.BCM)
        // Each mask is decoded only when its positive SID (61, 70 or 7B) comes back; otherwise the
        // list stays empty.
        val m21 = request("2100", rx, 1500).takeIf { it.isPositive(0x61) }?.let(IsoTpParser::decodeSupportedLidBitmask).orEmpty()
        val m30 = request("3000", rx, 1500).takeIf { it.isPositive(0x70) }?.let(IsoTpParser::decodeSupportedLidBitmask).orEmpty()
        val m3B = request("3B00", rx, 1500).takeIf { it.isPositive(0x7B) }?.let(IsoTpParser::decodeSupportedLidBitmask).orEmpty()
        data.copy(
            supported21Lids = m21,
            supported30Lids = m30,
            supported3BLids = m3B,
            lastActionStatus = if (m21.isEmpty() && m30.isEmpty() && m3B.isEmpty()) {
                "BCM не сообщил поддерживаемые LID"
            } else {
                "LID BCM: 21xx — ${m21.size}, 30xx — ${m30.size}, 3Bxx — ${m3B.size}"
            }
        )
    }

    suspend fun executeBcmActiveTest(profile: VehicleProfile, command: BcmActiveCommand): Result<String> = session.mutex.withLock {
        session.switchTo(profile, EcuModule.BCM)
        val rx = profile.addresses.rxFor(EcuModule.BCM)
        request("10C0", rx, 1200)
        var nrc: Int? = null
        // The main payload is tried first, then each fallback in order, and the first positive
        // 0x70 reply wins; if none does, the last NRC seen is reported, or a no-answer text when
        // there was none.
        for (payload in listOf(command.hexPayload) + command.fallbackPayloads) {
            val p = request(payload, rx, 2000)
            if (p.isPositive(0x70)) return@withLock Result.success("${command.titleRu}: выполнено ($payload)")
            IsoTpParser.negativeResponseCode(p)?.let { nrc = it }
        }
        Result.failure(
            IllegalStateException("${command.titleRu}: ${nrc?.let { "BCM отклонил команду — ${IsoTpParser.describeNrc(it)}" } ?: "BCM не ответил"}")
        )
    }

    suspend fun backupBcmRawDump(profile: VehicleProfile): Result<String> = session.mutex.withLock {
        session.switchTo(profile, EcuModule.BCM)
        val rx = profile.addresses.rxFor(EcuModule.BCM)
        request("10C0", rx, 1200)
        val sb = StringBuilder()
        sb.append("# BCM ${profile.addresses.bcmTx}/${profile.addresses.bcmRx}\n")
        var comfortOk = false
        // All six commands are logged whatever they return, but the dump succeeds only if 21 10,
        // the comfort read, was positive.
        for (cmd in listOf("2100", "2101", "2102", "2110", "3000", "3B00")) {
            val p = request(cmd, rx, 1500)
            if (cmd == "2110" && p.isPositive(0x61)) comfortOk = true
            sb.append(cmd).append(": ").append(hexOrNone(p)).append('\n')
        }
        if (comfortOk) Result.success(sb.toString()) else Result.failure(IllegalStateException("BCM не ответил на чтение настроек (21 10)"))
    }

    suspend fun applyBcmComfortSettings(profile: VehicleProfile, settings: BcmComfortSettings): Result<String> = session.mutex.withLock {
        session.switchTo(profile, EcuModule.BCM)
        val rx = profile.addresses.rxFor(EcuModule.BCM)
        request("10C0", rx, 1200)
        // The six comfort bytes follow 3B 10 in the layout that decodeComfort reads back.
        val p = request("3B10" + encodeComfort(settings), rx, 2000)
        if (p.isPositive(0x7B)) {
            Result.success("Настройки комфорта записаны в BCM")
        } else {
            Result.failure(IllegalStateException("BCM не принял настройки комфорта${nrcSuffix(p)}"))
        }
    }

    suspend fun sendBcmRawHex(profile: VehicleProfile, hex: String): Result<String> = session.mutex.withLock {
        val clean = hex.uppercase(Locale.US).replace(" ", "")
        // Only spaces are removed before validation, so tabs or odd digit counts are rejected
        // before any header switch.
        if (clean.isEmpty() || clean.length % 2 != 0 || !clean.all { it in '0'..'9' || it in 'A'..'F' }) {
            return@withLock Result.failure(IllegalArgumentException("Некорректная HEX-команда: $hex"))
        }
        session.switchTo(profile, EcuModule.BCM)
        val p = request(clean, profile.addresses.rxFor(EcuModule.BCM), 2000)
        when {
            // An empty reply and a negative reply fail; any other reply is returned as success
            // with its hex.
            p.isEmpty() -> Result.failure(IllegalStateException("BCM не ответил на $clean"))
            IsoTpParser.isNegativeResponse(p) -> Result.failure(IllegalStateException("BCM отклонил $clean${nrcSuffix(p)}"))
            else -> Result.success("Ответ BCM: ${IsoTpParser.toHexString(p)}")
        }
    }

    // ── Доп. блоки (приборка, IPDM) ─────────────────────────────────────────────────────────

    suspend fun scanExtraModules(profile: VehicleProfile): List<ExtraModuleProbe> = session.mutex.withLock {
        val found = ArrayList<ExtraModuleProbe>()
        for (target in EXTRA_MODULES) {
            selectCan(target.tx, target.rx)
            val sessionReply = request("10C0", target.rx, 1000)
            val raw2101 = request("2101", target.rx, 1500)
            // A target is listed when either 10 C0 or 21 01 answered, even negatively.
            if (sessionReply.isEmpty() && raw2101.isEmpty()) continue
            // raw2101Hex keeps only a positive reply, while summaryRu is built from whatever 21 01
            // returned.
            found += ExtraModuleProbe(
                nameRu = target.nameRu,
                txHex = target.tx,
                rxHex = target.rx,
                sessionHex = IsoTpParser.toHexString(sessionReply),
                raw2101Hex = if (raw2101.isPositive(0x61)) IsoTpParser.toHexString(raw2101) else "",
                summaryRu = decodeExtra(target.kind, raw2101)
            )
        }
        found
    }

    suspend fun readExtraModuleDetail(profile: VehicleProfile, nameRu: String, txHex: String, rxHex: String): ExtraModuleDetail =
        session.mutex.withLock {
            // The kind is matched by TX header only; an unknown TX is decoded as OTHER.
            val kind = EXTRA_MODULES.firstOrNull { it.tx == txHex }?.kind ?: ExtraKind.OTHER
            selectCan(txHex, rxHex)
            request("10C0", rxHex, 1000)
            val hits = ArrayList<String>()
            var raw2101 = ByteArray(0)
            // Each positive reply is logged as a hit and the 21 01 one is kept for decoding;
            // without it raw2101 stays empty and the summary says 21 01 gave no answer.
            for (cmd in listOf("2100", "2101", "2102", "2103")) {
                val p = request(cmd, rxHex, 1500)
                if (p.isPositive(0x61)) {
                    hits += "$cmd → ${IsoTpParser.toHexString(p)}"
                    if (cmd == "2101") raw2101 = p
                }
            }
            val dtcs = readDtcCodesAt(rxHex)
            // Only IPDM targets get the fixed active-test list.
            ExtraModuleDetail(
                nameRu = nameRu,
                txHex = txHex,
                rxHex = rxHex,
                candidateHits = hits,
                raw2101Hex = IsoTpParser.toHexString(raw2101),
                summaryRu = decodeExtra(kind, raw2101),
                dtcCodes = dtcs,
                activeTests = if (kind == ExtraKind.IPDM) ExtraModulesDecoder.ipdmActiveTests else emptyList()
            )
        }

    suspend fun clearExtraModuleDtcs(profile: VehicleProfile, txHex: String, rxHex: String, nameRu: String): Result<String> =
        session.mutex.withLock {
            clearDtcsAtLocked(profile, false, txHex, rxHex, nameRu)
        }

    suspend fun executeIpdmActiveTest(profile: VehicleProfile, commandHex: String, titleRu: String): Result<String> = session.mutex.withLock {
        // first{} throws when no IPDM entry exists; EXTRA_MODULES defines one at 744/764.
        val ipdm = EXTRA_MODULES.first { it.kind == ExtraKind.IPDM }
        selectCan(ipdm.tx, ipdm.rx)
        request("10C0", ipdm.rx, 1000)
        // The command is only uppercased and stripped of spaces, then sent as given.
        val p = request(commandHex.uppercase(Locale.US).replace(" ", ""), ipdm.rx, 2000)
        when {
            // A positive 0x70 reply is checked before emptiness; any other non-empty reply is a
            // rejection.
            p.isPositive(0x70) -> Result.success("$titleRu: выполнено")
            p.isEmpty() -> Result.failure(IllegalStateException("$titleRu: IPDM не ответил"))
            else -> Result.failure(IllegalStateException("$titleRu: IPDM отклонил команду${nrcSuffix(p)}"))
        }
    }

    // ── Сканер шины и корректор фар ─────────────────────────────────────────────────────────

    suspend fun runFullBusScan(profile: VehicleProfile, includeKLine: Boolean): FullBusScanResult = session.mutex.withLock {
        val modules = ArrayList<DiscoveredBusModule>()
        val log = StringBuilder()
        for (txInt in CAN_SCAN_TX) {
            val tx = "%03X".format(txInt)
            // 7E0..7E7 and 790 upward answer at +8 (7E0 → 7E8, 7B0 → 7B8); 740..75F answers at
            // +0x20 (740 → 760).
            val rx = "%03X".format(if (txInt in 0x7E0..0x7E7 || txInt >= 0x790) txInt + 0x08 else txInt + 0x20)
            selectCan(tx, rx)
            // 300 ms per address keeps the 50-address CAN pass short; a silent address is logged
            // and skipped.
            val sessionReply = request("10C0", rx, 300)
            if (sessionReply.isEmpty()) {
                log.append("CAN $tx/$rx: нет ответа\n")
                continue
            }
            // On CAN the RX ID is both the displayed rxHex and the reply filter.
            val module = probeModuleLocked(moduleName(profile, tx), "CAN $tx/$rx", false, tx, rx, rx, sessionReply)
            modules += module
            log.append("CAN $tx/$rx: ${module.nameRu} — 10C0 → ${module.sessionHex}\n")
        }
        if (includeKLine) {
            try {
                for (address in KLINE_SCAN_ADDRESSES) {
                    // Each address goes into an 81 tt F1 header, so 0x28 gives 8128F1.
                    val header = "81%02XF1".format(address)
                    selectKLine(header)
                    val sessionReply = request("10C0", null, 4000)
                    if (sessionReply.isEmpty()) {
                        log.append("K-Line $header: нет ответа\n")
                        continue
                    }
                    // K-Line modules get an empty rxHex and a null filter.
                    val module = probeModuleLocked("K-Line блок 0x%02X".format(address), "K-Line $header", true, header, "", null, sessionReply)
                    modules += module
                    log.append("K-Line $header: ${module.nameRu} — 10C0 → ${module.sessionHex}\n")
                }
            } finally {
                // CAN is restored once after the whole K-Line pass, even if a request throws.
                session.ensureCanProtocol()
            }
        }
        log.append("Найдено блоков: ${modules.size}")
        FullBusScanResult(modules, log.toString())
    }

    suspend fun readLevelizer(profile: VehicleProfile, isKLine: Boolean, txHex: String, rxHex: String): LevelizerSnapshot =
        session.mutex.withLock {
            val busLabel = if (isKLine) "K-Line $txHex" else "CAN $txHex/$rxHex"
            // On K-Line there is no RX filter, and busLabel shows only the header.
            val rx = if (isKLine) null else rxHex
            if (isKLine) selectKLine(txHex) else selectCan(txHex, rxHex)
            try {
                val sessionReply = request("10C0", rx, if (isKLine) 4000 else 1200)
                val raw2101 = request("2101", rx, 1500)
                val m21 = request("2100", rx, 1500)
                val m30 = request("3000", rx, 1500)
                val m31 = request("3100", rx, 1500)
                val m3B = request("3B00", rx, 1500)
                val dtcs = readDtcCodesAt(rx)
                // The block counts as responding if any of the six replies is non-empty, even
                // negative.
                val responded = listOf(sessionReply, raw2101, m21, m30, m31, m3B).any { it.isNotEmpty() }
                // raw2101Bytes is empty unless 21 01 was positive.
                val bytes = if (raw2101.isPositive(0x61)) raw2101 else ByteArray(0)
                val lids21 = maskLids(m21, 0x61)
                val lids30 = maskLids(m30, 0x70)
                val lids31 = maskLids(m31, 0x71)
                val lids3B = maskLids(m3B, 0x7B)
                LevelizerSnapshot(
                    busLabel = busLabel,
                    isKLine = isKLine,
                    txHex = txHex,
                    rxHex = IsoTpParser.toHexString(raw2101),
                    responded = responded,
                    raw2101Bytes = bytes,
                    raw2101Hex = IsoTpParser.toHexString(bytes),
                    supported21Lids = lids21,
                    supported30Lids = lids30,
                    supported31Lids = lids31,
                    supported3BLids = lids3B,
                    dtcCodes = dtcs,
                    statusText = if (responded) {
                        "Блок $busLabel ответил: 21xx[${lids21.size}] • 30xx[${lids30.size}] • 31xx[${lids31.size}] • DTC: ${dtcs.size}"
                    } else {
                        "Блок $busLabel не ответил"
                    }
                )
            } finally {
                // Only the K-Line path changed protocol, so only it restores CAN.
                if (isKLine) session.ensureCanProtocol()
            }
        }

    suspend fun clearLevelizerDtcs(profile: VehicleProfile, isKLine: Boolean, txHex: String, rxHex: String): Result<String> =
        session.mutex.withLock {
            clearDtcsAtLocked(profile, isKLine, txHex, rxHex, "корректора ($txHex)")
        }

    suspend fun initializeLevelizerSensor(
        profile: VehicleProfile,
        isKLine: Boolean,
        txHex: String,
        rxHex: String,
        command: String
    ): Result<String> = session.mutex.withLock {
        // The blocked-target, command and stationary checks all run before any bus traffic.
        if (LevelizerAnalyzer.isBlockedFromInitialize(txHex, isKLine)) {
            return@withLock Result.failure(IllegalStateException("Инициализация запрещена для блока $txHex"))
        }
        if (!LevelizerAnalyzer.isValidWorkSupportCommand(command)) {
            return@withLock Result.failure(IllegalArgumentException("Недопустимая команда Work Support: $command"))
        }
        session.requireStationary(profile, "Инициализация корректора")?.let { return@withLock Result.failure(IllegalStateException(it)) }
        val rx = if (isKLine) null else rxHex
        if (isKLine) selectKLine(txHex) else selectCan(txHex, rxHex)
        try {
            request("10C0", rx, if (isKLine) 4000 else 1200)
            // The init command gets 3 s, and LevelizerAnalyzer turns the reply into the Result.
            LevelizerAnalyzer.interpretInitResponse(request(command.uppercase(Locale.US).replace(" ", ""), rx, 3000))
        } finally {
            if (isKLine) session.ensureCanProtocol()
        }
    }

    // ── Внутреннее ───────────────────────────────────────────────────────────────────────────

    private suspend fun request(command: String, rx: String?, timeoutMs: Long = 1500): ByteArray =
        IsoTpParser.extractCanPayload(transport.sendCommand(command, timeoutMs), rx)

    /** Заголовки CAN для блока вне EcuModule (как BusSession.switchTo). */
    private suspend fun selectCan(tx: String, rx: String) {
        // ensureCanProtocol runs before the cache check, so a leftover K-Line mode is undone even
        // when the headers already match.
        session.ensureCanProtocol()
        // All five commands are skipped when both cached headers already match.
        if (tx == session.currentTxHeader && rx == session.currentRxHeader) return
        // ATSH sets the transmit header, ATCRA the receive filter and ATFCSH the flow-control
        // header; ATFCSM1 makes the adapter use the flow-control header and data set here.
        transport.sendCommand("ATSH$tx", 1000)
        transport.sendCommand("ATCRA$rx", 1000)
        transport.sendCommand("ATFCSH$tx", 1000)
        transport.sendCommand("ATFCSD300000", 1000)
        transport.sendCommand("ATFCSM1", 1000)
        // The cache is updated only after all commands are sent.
        session.currentTxHeader = tx
        session.currentRxHeader = rx
    }

    /** K-Line (ISO 14230, ATSP5) с заголовком вида 81 tt F1; обратно — session.ensureCanProtocol(). */
    private suspend fun selectKLine(header: String) {
        // ATSP5 selects ISO 14230 fast init; the RX header becomes null, so a later selectCan
        // never matches the cache and re-sends its headers.
        transport.sendCommand("ATSP5", 1200)
        transport.sendCommand("ATSH$header", 1000)
        transport.sendCommand("ATCRA", 800)
        session.currentProtocolMode = "5"
        session.currentTxHeader = header
        session.currentRxHeader = null
    }

    /**
     * Expects the mutex to be held: stationary check, ECM headers, 10 C0, the command with a 3 s
     * wait, then 10 81.
     */
    private suspend fun ecmWorkSupportLocked(profile: VehicleProfile, operation: String, command: String, positiveSid: Int): Result<Unit> {
        session.requireStationary(profile, operation)?.let { return Result.failure(IllegalStateException(it)) }
        session.switchTo(profile, EcuModule.ECM)
        val rx = profile.addresses.rxFor(EcuModule.ECM)
        request("10C0", rx, 1200)
        val p = request(command, rx, 3000)
        // 10 81 (default session in KWP2000) is sent before the result is checked, after success
        // and failure alike.
        request("1081", rx, 1000)
        return if (p.isPositive(positiveSid)) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException("$operation: ECM не выполнил команду${nrcSuffix(p)}"))
        }
    }

    private suspend fun readCvtLocked(profile: VehicleProfile, speedSource: SpeedSource): CvtData {
        session.switchTo(profile, EcuModule.CVT)
        val rx = profile.addresses.rxFor(EcuModule.CVT)
        request("10C0", rx, 1200)
        val p1 = request("2101", rx, 2000)
        // Fewer than 52 bytes cannot hold the layout read below, so only raw hex and voltage are
        // returned.
        if (!p1.isPositive(0x61) || p1.size < 52) {
            return CvtData(isResponding = false, obdVoltage = session.lastVoltage, rawHex = IsoTpParser.toHexString(p1), lastUpdateMs = System.currentTimeMillis())
        }
        // d drops 61 01, so d[i] is reply byte i + 2.
        val d = p1.u8List().drop(2)
        val p2 = request("2102", rx, 1500)
        // 21 02 gives pressures as 16-bit hundredths of MPa at offsets 6, 8 and 10; without it
        // single bytes × 0.025 MPa are used, so 0x28 (40) gives 1.0 MPa.
        val precise = p2.isPositive(0x61) && p2.size >= 14
        val p3 = request("2103", rx, 1500)
        val pUds = request("221102", rx, 1500)
        // A 32-bit counter from 21 03 at offset 2 is preferred, then UDS 22 11 02 at offset 3,
        // else 0.
        val deterioration = when {
            p3.isPositive(0x61) && p3.size >= 6 -> p3.u32(2)
            pUds.isPositive(0x62) && pUds.size >= 7 -> pUds.u32(3)
            else -> 0
        }
        // The braking byte is read signed, so 0xFF gives −1.
        val braking = if (pUds.isPositive(0x62) && pUds.size >= 8) pUds[7].toInt() else 0

        // Speeds in units of 32 rpm: byte 0x19 (25) gives 800 rpm.
        val engineRpm = d[5] * 32
        val primaryRpm = d[14] * 32
        val cvtSpeed = d[0]
        // ECM speed falls back to the CVT value on a bad reply and leaves the ECM headers
        // selected; ABS speed is the truncated mean of the four wheels, or the CVT value if ABS
        // does not respond.
        val speed = when (speedSource) {
            SpeedSource.CVT -> cvtSpeed
            SpeedSource.ECM -> {
                session.switchTo(profile, EcuModule.ECM)
                val p = request("010D", profile.addresses.rxFor(EcuModule.ECM), 1000)
                if (p.isPositive(0x41) && p.size >= 3) p.u8(2) else cvtSpeed
            }
            SpeedSource.ABS -> readAbsLocked(profile).takeIf { it.isResponding }
                ?.let { ((it.wheelFlKmh + it.wheelFrKmh + it.wheelRlKmh + it.wheelRrKmh) / 4.0).toInt() } ?: cvtSpeed
        }
        // Slip is engine minus primary pulley rpm, floored at 0; the solenoid current is
        // big-endian d[46..47] in mA, so 03 20 gives 0.8 A.
        return CvtData(
            isResponding = true,
            fluidTempC = IsoTpParser.jatcoTempFromRawByte(d[29]),
            rawTempCount = d[29],
            deteriorationCounter = deterioration,
            primaryPressureMpa = if (precise) p2.u16(6) / 100.0 else d[28] * 0.025,
            secondaryPressureMpa = if (precise) p2.u16(8) / 100.0 else d[27] * 0.025,
            targetSecondaryPressureMpa = if (precise) p2.u16(10) / 100.0 else d[36] * 0.025,
            stepperMotorStep = d[22],
            targetStepperStep = d[24],
            primaryPulleyRpm = primaryRpm,
            secondaryPulleyRpm = d[18] * 32,
            gearRatio = d[16] / 100.0,
            torqueConverterSlipRpm = (engineRpm - primaryRpm).coerceAtLeast(0),
            lineSolenoidCurrentA = ((d[46] shl 8) or d[47]) / 1000.0,
            engineRpm = engineRpm,
            vehicleSpeedKmh = speed,
            obdVoltage = session.lastVoltage,
            engineBrakingLevel = braking,
            rawHex = IsoTpParser.toHexString(p1),
            lastUpdateMs = System.currentTimeMillis()
        )
    }

    private fun cvtSensors(cvt: CvtData): List<SensorItem> {
        val list = ArrayList<SensorItem>()
        // The temperature item is skipped when fluidTempC is null; the other nine items are always
        // added.
        cvt.fluidTempC?.let { list += sensorItem("cvt_temp", "Температура CVTF", true, EcuModule.CVT, "2101", it, "°C", -40.0, 150.0, 1) }
        list += sensorItem("cvt_pri", "Давление PRI (первичное)", true, EcuModule.CVT, "2102", cvt.primaryPressureMpa, "МПа", 0.0, 7.0, 2)
        list += sensorItem("cvt_sec", "Давление SEC (вторичное)", true, EcuModule.CVT, "2102", cvt.secondaryPressureMpa, "МПа", 0.0, 7.0, 2)
        list += sensorItem("cvt_sec_target", "Целевое давление SEC", true, EcuModule.CVT, "2102", cvt.targetSecondaryPressureMpa, "МПа", 0.0, 7.0, 2)
        list += sensorItem("cvt_ratio", "Передаточное отношение CVT", true, EcuModule.CVT, "2101", cvt.gearRatio, "", 0.3, 2.6, 2)
        list += sensorItem("cvt_pri_rpm", "Обороты первичного шкива", true, EcuModule.CVT, "2101", cvt.primaryPulleyRpm.toDouble(), "об/мин", 0.0, 8000.0, 0)
        list += sensorItem("cvt_sec_rpm", "Обороты вторичного шкива", true, EcuModule.CVT, "2101", cvt.secondaryPulleyRpm.toDouble(), "об/мин", 0.0, 8000.0, 0)
        list += sensorItem("cvt_step", "Шаговый двигатель CVT", true, EcuModule.CVT, "2101", cvt.stepperMotorStep.toDouble(), "шаг", 0.0, 200.0, 0)
        list += sensorItem("cvt_speed", "Скорость (CVT)", true, EcuModule.CVT, "2101", cvt.vehicleSpeedKmh.toDouble(), "км/ч", 0.0, 250.0, 0)
        list += sensorItem("cvt_line_sol", "Ток соленоида линейного давления", true, EcuModule.CVT, "2101", cvt.lineSolenoidCurrentA, "А", 0.0, 1.5, 2)
        return list
    }

    private suspend fun readAbsLocked(profile: VehicleProfile): AbsData {
        session.switchTo(profile, EcuModule.ABS)
        val rx = session.effectiveRx(profile, EcuModule.ABS)
        val sessionReply = request("10C0", rx, 1200)
        // Once 21 01 has been refused, later reads report only whether 10 C0 answered;
        // autoDetectAbsModule clears this flag.
        if (session.abs2101Unsupported) {
            return AbsData(isResponding = sessionReply.isNotEmpty(), batteryVoltage = session.lastVoltage, lastUpdateMs = System.currentTimeMillis())
        }
        val p = request("2101", rx, 1500)
        // The refusal is remembered for later calls, and this call still returns the negative
        // reply as raw hex.
        if (IsoTpParser.isNegativeResponse(p)) session.abs2101Unsupported = true
        // 61 01, колёса FL FR RL RR (×0.1 км/ч), давление (×0.01 МПа), руль (raw−500 °), стоп-сигнал,
        // рыскание ((raw−500)/10 °/с), поперечное G ((raw−500)/100), байт ламп.
        if (!p.isPositive(0x61) || p.size < 20) {
            return AbsData(
                isResponding = sessionReply.isNotEmpty() || p.isNotEmpty(),
                batteryVoltage = session.lastVoltage,
                rawHex = IsoTpParser.toHexString(p),
                lastUpdateMs = System.currentTimeMillis()
            )
        }
        // Each wheel is a 16-bit tenth of km/h, so 01 F4 (500) gives 50.0 km/h; steering uses raw
        // − 500, so 560 gives 60°.
        val wheels = listOf(p.u16(2), p.u16(4), p.u16(6), p.u16(8)).map { it / 10.0 }
        val lamps = p.u8(19)
        return AbsData(
            isResponding = true,
            wheelFlKmh = wheels[0],
            wheelFrKmh = wheels[1],
            wheelRlKmh = wheels[2],
            wheelRrKmh = wheels[3],
            maxWheelDeltaKmh = wheels.max() - wheels.min(),
            brakePressureMpa = p.u16(10) * 0.01,
            steeringAngleDeg = (p.u16(12) - 500).toDouble(),
            stopLampOn = p.u8(14) and 0x01 != 0,
            yawRateDegS = (p.u16(15) - 500) / 10.0,
            lateralG = (p.u16(17) - 500) / 100.0,
            absWarningLamp = lamps and 0x01 != 0,
            vdcWarningLamp = lamps and 0x02 != 0,
            pumpMotorActive = lamps and 0x04 != 0,
            batteryVoltage = session.lastVoltage,
            rawHex = IsoTpParser.toHexString(p),
            lastUpdateMs = System.currentTimeMillis()
        )
    }

    private suspend fun readBcmLocked(profile: VehicleProfile): BcmData {
        session.switchTo(profile, EcuModule.BCM)
        val rx = profile.addresses.rxFor(EcuModule.BCM)
        val sessionReply = request("10C0", rx, 1200)
        val status = request("2101", rx, 1500)
        val comfortRaw = request("2110", rx, 1500)
        val snapshot = BcmStatusDecoder.decode(status)
        val comfort = decodeComfort(comfortRaw)
        // The BCM counts as responding when any of the three replies is non-empty.
        return BcmData(
            isResponding = sessionReply.isNotEmpty() || status.isNotEmpty() || comfortRaw.isNotEmpty(),
            statusDataTrusted = snapshot.trusted,
            comfortSupported = comfort != null,
            doors = snapshot.doors,
            lights = snapshot.lights,
            ignitionState = snapshot.ignitionState,
            keyFobDetected = snapshot.keyFobDetected,
            batteryVoltage = session.lastVoltage,
            comfortSettings = comfort ?: BcmComfortSettings(),
            raw2101Hex = IsoTpParser.toHexString(status),
            rawHex = "2101: ${hexOrNone(status)} • 2110: ${hexOrNone(comfortRaw)}",
            lastUpdateMs = System.currentTimeMillis()
        )
    }

    /** 61 10 + байт замков/флагов, автовыключение фар, чувствительность, плафон, ответ, посадка. */
    internal fun decodeComfort(p: ByteArray): BcmComfortSettings? {
        // A 61 10 reply with at least 7 bytes is required; the seat-slide byte is optional and
        // falls back to the default setting.
        if (!p.isPositive(0x61) || p.size < 7 || p.u8(1) != 0x10) return null
        // In b1, bit 0 is speed lock, bits 1–2 the unlock mode and bits 3–7 the remaining flags;
        // sensitivity is the low nibble − 2, so raw 0..15 maps to −2..13.
        val b1 = p.u8(2)
        return BcmComfortSettings(
            autoDoorLockBySpeed = b1 and 0x01 != 0,
            autoDoorUnlockMode = (b1 shr 1) and 0x03,
            selectiveUnlock = b1 and 0x08 != 0,
            oneTouchTurnSignal = b1 and 0x10 != 0,
            autoHeadlampWasher = b1 and 0x20 != 0,
            autoMirrorFold = b1 and 0x40 != 0,
            speedSensitiveWipers = b1 and 0x80 != 0,
            headlampAutoOffSec = p.u8(3),
            autoLightSensitivity = (p.u8(4) and 0x0F) - 2,
            interiorLampDelaySec = p.u8(5),
            answerBackMode = p.u8(6) and 0x03,
            easyAccessSeatSlide = if (p.size >= 8) p.u8(7) and 0x01 != 0 else BcmComfortSettings().easyAccessSeatSlide
        )
    }

    private fun encodeComfort(c: BcmComfortSettings): String {
        // Packs the flags back into the bit layout decodeComfort reads: speed lock plus unlock
        // mode 2 gives 0x01 | 0x04 = 05.
        val lock = (if (c.autoDoorLockBySpeed) 0x01 else 0) or
            ((c.autoDoorUnlockMode and 0x03) shl 1) or
            (if (c.selectiveUnlock) 0x08 else 0) or
            (if (c.oneTouchTurnSignal) 0x10 else 0) or
            (if (c.autoHeadlampWasher) 0x20 else 0) or
            (if (c.autoMirrorFold) 0x40 else 0) or
            (if (c.speedSensitiveWipers) 0x80 else 0)
        // Each field is masked to its width, so out-of-range values wrap; sensitivity gets its 2
        // back, so −2 becomes 00.
        return "%02X%02X%02X%02X%02X%02X".format(
            lock,
            c.headlampAutoOffSec and 0xFF,
            (c.autoLightSensitivity + 2) and 0x0F,
            c.interiorLampDelaySec and 0xFF,
            c.answerBackMode and 0x03,
            if (c.easyAccessSeatSlide) 1 else 0
        )
    }

    private suspend fun probeModuleLocked(
        nameRu: String,
        busLabel: String,
        isKLine: Boolean,
        tx: String,
        rxHex: String,
        rx: String?,
        sessionReply: ByteArray
    ): DiscoveredBusModule {
        // Every probe uses the caller's filter: 21 01, the 22 11 00 DID mask on CAN only, four LID
        // masks and the DTC read.
        val raw2101 = request("2101", rx, 1500)
        val dids = if (isKLine) emptyList() else KwpMaskDecoder.decodeUds22SupportedDids(request("221100", rx, 1000))
        return DiscoveredBusModule(
            nameRu = nameRu,
            busLabel = busLabel,
            isKLine = isKLine,
            txHex = tx,
            rxHex = rxHex,
            sessionHex = IsoTpParser.toHexString(sessionReply),
            supported21Lids = maskLids(request("2100", rx, 1000), 0x61),
            supported30Lids = maskLids(request("3000", rx, 1000), 0x70),
            supported31Lids = maskLids(request("3100", rx, 1000), 0x71),
            supported3BLids = maskLids(request("3B00", rx, 1000), 0x7B),
            supportedUds22Dids = dids,
            dtcCodes = readDtcCodesAt(rx),
            raw2101Hex = if (raw2101.isPositive(0x61)) IsoTpParser.toHexString(raw2101) else ""
        )
    }

    /**
     * Profile module titles win, then EXTRA_MODULES names, then the fixed 748 label, else "Блок"
     * plus the TX.
     */
    private fun moduleName(profile: VehicleProfile, tx: String): String =
        EcuModule.entries.firstOrNull { profile.addresses.txFor(it) == tx }?.titleRu
            ?: EXTRA_MODULES.firstOrNull { it.tx == tx }?.nameRu
            ?: if (tx == "748") "Корректор фар (AFS)" else "Блок $tx"

    private suspend fun readDtcCodesAt(rx: String?): List<String> {
        // 17 FF 00 (positive 57) is tried before 19 02 AF (positive 59); the first positive reply
        // is decoded, otherwise the list is empty.
        for ((command, sid) in listOf("17FF00" to 0x57, "1902AF" to 0x59)) {
            val p = request(command, rx, 1500)
            if (p.isPositive(sid)) return IsoTpParser.decodeDtcsFromPayload(p, EcuModule.BCM).map { it.code }
        }
        return emptyList()
    }

    /**
     * Expects the mutex: stationary check, headers, 10 C0, then four clear variants in order until
     * one returns 0x54; the last NRC seen goes into the failure text.
     */
    private suspend fun clearDtcsAtLocked(profile: VehicleProfile, isKLine: Boolean, tx: String, rx: String, label: String): Result<String> {
        session.requireStationary(profile, "Сброс DTC $label")?.let { return Result.failure(IllegalStateException(it)) }
        val rxFilter = if (isKLine) null else rx
        if (isKLine) selectKLine(tx) else selectCan(tx, rx)
        try {
            request("10C0", rxFilter, if (isKLine) 4000 else 1200)
            var nrc: Int? = null
            for (command in listOf("14FF00", "140000", "14FFFF", "14FFFFFF")) {
                val p = request(command, rxFilter, 2000)
                if (p.isPositive(0x54)) return Result.success("Ошибки блока $label очищены ($command)")
                IsoTpParser.negativeResponseCode(p)?.let { nrc = it }
            }
            return Result.failure(
                IllegalStateException("Блок $label не сбросил ошибки: ${nrc?.let(IsoTpParser::describeNrc) ?: "Блок не ответил на команды сброса"}")
            )
        } finally {
            if (isKLine) session.ensureCanProtocol()
        }
    }

    /**
     * An empty reply is checked first; METER and IPDM replies go to their decoders even when
     * negative, and only other kinds get an NRC description or raw hex.
     */
    private fun decodeExtra(kind: ExtraKind, raw2101: ByteArray): String = when {
        raw2101.isEmpty() -> "Нет ответа 21 01"
        kind == ExtraKind.METER -> ExtraModulesDecoder.decodeMeter2101(raw2101).summaryRu
        kind == ExtraKind.IPDM -> ExtraModulesDecoder.decodeIpdm2101(raw2101).relaysSummaryRu
        IsoTpParser.isNegativeResponse(raw2101) -> IsoTpParser.describeNrc(IsoTpParser.negativeResponseCode(raw2101) ?: 0)
        else -> "21 01: ${IsoTpParser.toHexString(raw2101)}"
    }

    private fun maskLids(p: ByteArray, positiveSid: Int): List<Int> =
        if (p.isPositive(positiveSid)) KwpMaskDecoder.decodeSupportedLids(0, p) else emptyList()

    private fun decodeSpec(spec: SensorSpec, p: ByteArray): Double? {
        // DID reads have a 3-byte header (62 plus DID), mode 01 a 2-byte one (41 plus PID): 41 0C
        // 1A F8 gives a = 0x1A, b = 0xF8 and 1726 rpm.
        val header = if (spec.command.startsWith("22")) 3 else 2
        val sid = if (spec.command.startsWith("22")) 0x62 else 0x41
        if (!p.isPositive(sid) || p.size < header + spec.bytes) return null
        val a = p.u8(header)
        val b = if (spec.bytes >= 2) p.u8(header + 1) else 0
        return spec.decode(a, b)
    }

    private fun sensorItem(
        id: String,
        name: String,
        isNissanConsult: Boolean,
        module: EcuModule,
        pid: String,
        value: Double,
        unit: String,
        min: Double,
        max: Double,
        decimals: Int
    ): SensorItem {
        // Locale.US keeps the decimal point; with an empty unit the display text is the bare
        // number, without a trailing space.
        val number = String.format(Locale.US, "%.${decimals}f", value)
        return SensorItem(id, name, isNissanConsult, module, pid, value, if (unit.isEmpty()) number else "$number $unit", unit, min, max)
    }

    /**
     * Gives the NRC description, or a no-answer text for an empty reply, or nothing for a
     * non-negative reply.
     */
    private fun nrcSuffix(p: ByteArray): String =
        IsoTpParser.negativeResponseCode(p)?.let { ": ${IsoTpParser.describeNrc(it)}" } ?: if (p.isEmpty()) ": нет ответа" else ""

    private fun hexOrNone(p: ByteArray): String = if (p.isEmpty()) "нет ответа" else IsoTpParser.toHexString(p)

    /**
     * Positive means non-empty, not a negative response, and a first byte equal to the expected
     * SID.
     */
    private fun ByteArray.isPositive(sid: Int): Boolean =
        isNotEmpty() && !IsoTpParser.isNegativeResponse(this) && (this[0].toInt() and 0xFF) == sid

    private fun ByteArray.u8(i: Int): Int = this[i].toInt() and 0xFF
    /**
     * Multi-byte values are big-endian; u32 joins two u16 values into an Int.
     */
    private fun ByteArray.u16(i: Int): Int = (u8(i) shl 8) or u8(i + 1)
    private fun ByteArray.u32(i: Int): Int = (u16(i) shl 16) or u16(i + 2)
    private fun ByteArray.u8List(): List<Int> = map { it.toInt() and 0xFF }
    /**
     * One to eight hex digits are parsed as a Long and narrowed to Int; anything else gives null.
     */
    private fun String.hexToIntOrNull(): Int? = if (length in 1..8) toLongOrNull(16)?.toInt() else null

    /**
     * bytes is 1 or 2; decode receives the first data byte and the second, or 0 for one-byte
     * specs.
     */
    private class SensorSpec(
        val id: String,
        val name: String,
        val command: String,
        val unit: String,
        val min: Double,
        val max: Double,
        val decimals: Int,
        val bytes: Int,
        val decode: (Int, Int) -> Double
    )

    private enum class ExtraKind { METER, IPDM, OTHER }

    private class ExtraTarget(val nameRu: String, val tx: String, val rx: String, val kind: ExtraKind)

    private companion object {
        const val SRS_KLINE_HEADER = "8158F1"

        /**
         * Trim formulas are (a − 128) × 100 / 128, so 0x80 gives 0% and 0x90 gives 12.5%.
         */
        val OBD_SENSORS = listOf(
            SensorSpec("rpm", "Обороты двигателя", "010C", "об/мин", 0.0, 8000.0, 0, 2) { a, b -> (a * 256 + b) / 4.0 },
            SensorSpec("speed", "Скорость автомобиля", "010D", "км/ч", 0.0, 250.0, 0, 1) { a, _ -> a.toDouble() },
            SensorSpec("ect", "Температура ОЖ", "0105", "°C", -40.0, 130.0, 0, 1) { a, _ -> a - 40.0 },
            SensorSpec("iat", "Температура впуска", "010F", "°C", -40.0, 100.0, 0, 1) { a, _ -> a - 40.0 },
            SensorSpec("load", "Нагрузка двигателя", "0104", "%", 0.0, 100.0, 1, 1) { a, _ -> a * 100.0 / 255.0 },
            SensorSpec("tps", "Положение дросселя", "0111", "%", 0.0, 100.0, 1, 1) { a, _ -> a * 100.0 / 255.0 },
            SensorSpec("map_bar", "Давление во впуске (MAP)", "010B", "бар", 0.0, 2.55, 2, 1) { a, _ -> a / 100.0 },
            SensorSpec("maf", "Расход воздуха (MAF)", "0110", "г/с", 0.0, 300.0, 2, 2) { a, b -> (a * 256 + b) / 100.0 },
            SensorSpec("ign_adv", "Угол опережения зажигания", "010E", "°", -64.0, 64.0, 1, 1) { a, _ -> a / 2.0 - 64.0 },
            SensorSpec("stft_b1", "Краткосрочная коррекция B1 (STFT)", "0106", "%", -100.0, 100.0, 1, 1) { a, _ -> (a - 128) * 100.0 / 128.0 },
            SensorSpec("ltft_b1", "Долгосрочная коррекция B1 (LTFT)", "0107", "%", -100.0, 100.0, 1, 1) { a, _ -> (a - 128) * 100.0 / 128.0 },
            SensorSpec("stft_b2", "Краткосрочная коррекция B2 (STFT)", "0108", "%", -100.0, 100.0, 1, 1) { a, _ -> (a - 128) * 100.0 / 128.0 },
            SensorSpec("ltft_b2", "Долгосрочная коррекция B2 (LTFT)", "0109", "%", -100.0, 100.0, 1, 1) { a, _ -> (a - 128) * 100.0 / 128.0 },
            SensorSpec("o2_b1s2", "Датчик O2 B1S2", "0115", "В", 0.0, 1.275, 3, 1) { a, _ -> a / 200.0 },
            SensorSpec("o2_b2s2", "Датчик O2 B2S2", "0119", "В", 0.0, 1.275, 3, 1) { a, _ -> a / 200.0 },
            SensorSpec("lambda_b1s1", "Лямбда B1S1", "0124", "", 0.0, 2.0, 3, 2) { a, b -> (a * 256 + b) * 2.0 / 65536.0 },
            SensorSpec("lambda_b2s1", "Лямбда B2S1", "0128", "", 0.0, 2.0, 3, 2) { a, b -> (a * 256 + b) * 2.0 / 65536.0 },
            SensorSpec("evap", "Продувка адсорбера (EVAP)", "012E", "%", 0.0, 100.0, 1, 1) { a, _ -> a * 100.0 / 255.0 },
            SensorSpec("ecu_voltage", "Напряжение ЭБУ", "0142", "В", 0.0, 20.0, 2, 2) { a, b -> (a * 256 + b) / 1000.0 },
            SensorSpec("oil_temp", "Температура масла", "015C", "°C", -40.0, 160.0, 0, 1) { a, _ -> a - 40.0 }
        )

        /** Параметры Consult III (UDS 22 11xx) ECM. */
        val CONSULT_SENSORS = listOf(
            SensorSpec("timing_adv", "УОЗ (Consult IGN TIMING)", "221135", "°", -20.0, 60.0, 1, 1) { a, _ -> (a - 128) * 0.5 },
            SensorSpec("inj_b1", "Время впрыска B1 (INJ PULSE)", "221138", "мс", 0.0, 20.0, 2, 1) { a, _ -> a * 0.05 },
            SensorSpec("inj_b2", "Время впрыска B2 (INJ PULSE)", "221139", "мс", 0.0, 20.0, 2, 1) { a, _ -> a * 0.05 },
            SensorSpec("idle_corr", "Коррекция ХХ", "22112D", "%", -100.0, 100.0, 1, 1) { a, _ -> (a - 128) * 100.0 / 128.0 },
            SensorSpec("timing_corr", "Коррекция УОЗ", "22112E", "°", -20.0, 20.0, 1, 1) { a, _ -> (a - 128) * 0.5 }
        )

        /** DID блока ABS: 1208 — угол руля, 1213 — датчик давления, 111C — питание. */
        val ABS_UDS_DIDS = listOf(0x1208, 0x1213, 0x111C)

        /**
         * The list order fixes the reply bytes: entry i is read from byte 5 + i in readSrsData.
         */
        val SRS_CIRCUITS = listOf(
            "drv_front" to "Фронтальная подушка водителя",
            "pas_front" to "Фронтальная подушка пассажира",
            "drv_pret" to "Преднатяжитель ремня водителя",
            "pas_pret" to "Преднатяжитель ремня пассажира",
            "drv_side" to "Боковая подушка водителя",
            "pas_side" to "Боковая подушка пассажира",
            "curtain_l" to "Шторка безопасности левая",
            "curtain_r" to "Шторка безопасности правая"
        )

        /**
         * TX values here are matched by moduleName and readExtraModuleDetail, and the IPDM entry
         * is what executeIpdmActiveTest addresses.
         */
        val EXTRA_MODULES = listOf(
            ExtraTarget("Комбинация приборов (METER)", "743", "763", ExtraKind.METER),
            ExtraTarget("IPDM E/R (реле моторного отсека)", "744", "764", ExtraKind.IPDM),
            ExtraTarget("Блок 74D/76D", "74D", "76D", ExtraKind.OTHER)
        )

        /** CAN: 7E0–7E7, 740–75F, 790–797, 7B0, 7B2. */
        val CAN_SCAN_TX = (0x7E0..0x7E7) + (0x740..0x75F) + (0x790..0x797) + listOf(0x7B0, 0x7B2)

        /** K-Line (ISO 14230): двигатель, трансмиссия, тормоза, кузов, подушки, приборы, корректор. */
        val KLINE_SCAN_ADDRESSES = listOf(0x10, 0x18, 0x28, 0x40, 0x58, 0x60, 0x7A)
    }
}
