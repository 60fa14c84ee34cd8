/*
 * Reads ECU identification and freeze-frame snapshots over a CAN link, through an ELM-style
 * transport bound to a shared bus session. Each public method takes the session mutex and
 * delegates to an internal *Locked variant. The Locked variants assume the caller already holds
 * that lock, because a kotlinx Mutex is not reentrant. Every read first switches the session to
 * the target module, then sends hex requests and keeps only the payload addressed from that
 * module's receive ID before decoding bytes. When the freeze frame itself names no code, the DTC
 * text falls back to the DtcReader's cached codes.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.VehicleProfile
import kotlinx.coroutines.sync.withLock

class EcuInfoReader(
    private val session: BusSession,
    private val transport: ElmTransport,
    private val dtcReader: DtcReader = DtcReader(session, transport)
) {

    suspend fun readIdentifiers(profile: VehicleProfile): EcuIdInfo = session.mutex.withLock {
        readIdentifiersLocked(profile)
    }

    suspend fun readFreezeFrame(profile: VehicleProfile): FreezeFrameData = session.mutex.withLock {
        readFreezeFrameLocked(profile)
    }

    suspend fun readFreezeFrameForModule(profile: VehicleProfile, module: EcuModule): FreezeFrameData? = session.mutex.withLock {
        readFreezeFrameForModuleLocked(profile, module)
    }

    /**
     * The caller must hold session.mutex. The availability loop switches modules, so the session
     * may be left on whichever module was probed last.
     */
    internal suspend fun readIdentifiersLocked(profile: VehicleProfile): EcuIdInfo {
        session.switchTo(profile, EcuModule.ECM)
        val rxEcm = profile.addresses.rxFor(EcuModule.ECM)

        var vin = IsoTpParser.decodeLongestAscii(
            IsoTpParser.extractCanPayload(transport.sendCommand("0902", 2000L), rxEcm),
            minLength = 11
        )
        // An empty VIN from 0902 is retried once inside diagnostic session C0, and then 1081
        // returns the ECM to its default session.
        if (vin.isBlank()) {
            transport.sendCommand("10C0", 1200L)
            vin = IsoTpParser.decodeLongestAscii(
                IsoTpParser.extractCanPayload(transport.sendCommand("0902", 2000L), rxEcm),
                minLength = 11
            )
            transport.sendCommand("1081", 800L)
        }

        // Nissan BCM: ASCII from 21 02 is used as the VIN if the ECM gave none, or as a short component ID.
        var bcmId = ""
        if (profile.isNissanProfile) {
            session.switchTo(profile, EcuModule.BCM)
            val rxBcm = profile.addresses.rxFor(EcuModule.BCM)
            val bcmPayload = IsoTpParser.extractCanPayload(transport.sendCommand("2102", 1500L), rxBcm)
            val token = IsoTpParser.decodeLongestAscii(bcmPayload, minLength = 4)
            // A BCM token of 11 or more characters becomes the VIN only when the ECM gave none; if
            // the ECM already had a VIN, that token is dropped. A 6-character token instead
            // becomes bcmId and is appended to the calibration text.
            if (token.length >= 11 && vin.isBlank()) {
                vin = token
            } else if (token.length in 4..10) {
                bcmId = token
            }
            // This switch back is needed because the following 0904 request is read against the
            // ECM receive address.
            session.switchTo(profile, EcuModule.ECM)
        }

        val vinText = vin.ifBlank { "Не получен" }
        val cal = IsoTpParser.decodeLongestAscii(
            IsoTpParser.extractCanPayload(transport.sendCommand("0904", 1500L), rxEcm),
            minLength = 6
        ).ifBlank { "Nissan Consult III CAN" }
        val calId = if (bcmId.isBlank()) cal else "$cal • BCM: $bcmId"
        // Each value is the first cleaned response line, with a fixed default when nothing is
        // returned.
        val elm = IsoTpParser.cleanResponse(transport.sendCommand("ATI", 1000L)).firstOrNull() ?: "ELM327"
        val protocol = IsoTpParser.cleanResponse(transport.sendCommand("ATDP", 1000L)).firstOrNull() ?: "CAN 11/500"

        // SRS is marked present without a ping when a K-line header is set. ECM is probed with
        // 0100 and other modules with 10C0, and any non-empty, non-negative reply counts as
        // present.
        val availability = EcuModule.entries.associateWith { module ->
            if (module == EcuModule.SRS && session.srsKLineHeader != null) {
                true
            } else {
                session.switchTo(profile, module)
                val rxModule = session.effectiveRx(profile, module)
                val ping = if (module == EcuModule.ECM) "0100" else "10C0"
                val payload = IsoTpParser.extractCanPayload(transport.sendCommand(ping, 1200L), rxModule)
                payload.isNotEmpty() && !IsoTpParser.isNegativeResponse(payload)
            }
        }
        return EcuIdInfo(vinText, calId, elm, protocol, availability)
    }

    /**
     * When the ECM has no usable freeze frame, a placeholder with zeroed values and the last
     * voltage is returned.
     */
    internal suspend fun readFreezeFrameLocked(profile: VehicleProfile): FreezeFrameData {
        return readFreezeFrameForModuleLocked(profile, EcuModule.ECM)
            ?: FreezeFrameData("Нет сохранённого стоп-кадра", 0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, session.lastVoltage)
    }

    internal suspend fun readFreezeFrameForModuleLocked(profile: VehicleProfile, module: EcuModule): FreezeFrameData? {
        session.switchTo(profile, module)
        val rxModule = session.effectiveRx(profile, module)
        // Non-ECM modules get a session request before the mode 02 reads.
        if (module != EcuModule.ECM) transport.sendCommand("10C0", 1200L)

        // Each request is mode 02 for one PID with frame 00. A positive reply has the form 42 PID
        // frame data, so index 3 is the first data byte.
        val ffDtcPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020200", 1200L), rxModule)
        val rpmPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020C00", 1200L), rxModule)
        val spdPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020D00", 1200L), rxModule)
        val ectPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020500", 1200L), rxModule)
        val engLoadPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020400", 1200L), rxModule)
        val stftPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020600", 1200L), rxModule)
        val ltftPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020700", 1200L), rxModule)
        val iatPayload = IsoTpParser.extractCanPayload(transport.sendCommand("020F00", 1200L), rxModule)

        val hasMonitoredData = listOf(
            ffDtcPayload, rpmPayload, spdPayload, ectPayload,
            engLoadPayload, stftPayload, ltftPayload, iatPayload
        ).any { it.isNotEmpty() && !IsoTpParser.isNegativeResponse(it) }
        // Null is returned only when all eight replies are empty or negative.
        if (!hasMonitoredData) return null

        val decodedFfDtc = decodeFreezeFrameDtc(ffDtcPayload)
        // RPM is the two data bytes divided by 4, so 0x1A 0xF8 gives 6904 / 4 = 1726.
        val rpm = if (rpmPayload.size >= 5) {
            ((rpmPayload[3].toInt() and 0xFF) shl 8 or (rpmPayload[4].toInt() and 0xFF)) / 4
        } else 0

        val speed = if (spdPayload.size >= 4) spdPayload[3].toInt() and 0xFF else 0
        val temp = if (ectPayload.size >= 4) (ectPayload[3].toInt() and 0xFF) - 40.0 else 0.0
        val load = if (engLoadPayload.size >= 4) (engLoadPayload[3].toInt() and 0xFF) * 100.0 / 255.0 else 0.0
        // The trim values are centred on 128, so 0x90 gives (144 - 128) * 100 / 128 = 12.5 %.
        val stft = if (stftPayload.size >= 4) ((stftPayload[3].toInt() and 0xFF) - 128) * 100.0 / 128.0 else 0.0
        val ltft = if (ltftPayload.size >= 4) ((ltftPayload[3].toInt() and 0xFF) - 128) * 100.0 / 128.0 else 0.0
        val iat = if (iatPayload.size >= 4) (iatPayload[3].toInt() and 0xFF) - 40.0 else 0.0

        // The DTC comes from the frame first, then from the first cached code for the module, and
        // otherwise from the placeholder text.
        val dtc = decodedFfDtc ?: dtcReader.readCachedLocked(profile, module).firstOrNull()?.code ?: "Нет сохранённого стоп-кадра"

        return FreezeFrameData(dtc, rpm, speed, temp, load, stft, ltft, iat, session.lastVoltage)
    }

    /**
     * Returns null unless the reply starts 42 02 and carries a non-zero two-byte code at indices 3
     * and 4.
     */
    internal fun decodeFreezeFrameDtc(payload: ByteArray): String? {
        if (payload.size < 5) return null
        if ((payload[0].toInt() and 0xFF) != 0x42 || (payload[1].toInt() and 0xFF) != 0x02) return null
        val high = payload[3].toInt() and 0xFF
        val low = payload[4].toInt() and 0xFF
        if (high == 0 && low == 0) return null
        // The top two bits choose the letter. For example, 0x01 0x71 gives P, then the digits 0,
        // 1, 7 and 1, which makes P0171.
        val prefix = when ((high shr 6) and 0x03) {
            0 -> 'P'
            1 -> 'C'
            2 -> 'B'
            else -> 'U'
        }
        val first = (high shr 4) and 0x03
        val second = high and 0x0F
        val third = (low shr 4) and 0x0F
        val fourth = low and 0x0F
        return String.format("%c%X%X%X%X", prefix, first, second, third, fourth)
    }
}
