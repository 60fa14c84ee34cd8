/*
 * Reads and clears diagnostic trouble codes for one ECU module at a time, over a transport shared
 * through a BusSession whose mutex serializes bus access. Public methods take session.mutex and
 * delegate to the *Locked variants, which assume the caller already holds it. Reads and clears
 * follow one of three paths: SRS over K-Line when the session has a K-Line header, OBD modes for
 * the ECM, or a list of service requests for any other module. Each successful read stores its
 * codes with a timestamp in a per-module cache, and each clear drops that module's entry first.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.DtcScanState
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.VehicleProfile
import kotlinx.coroutines.sync.withLock

class DtcReader(
    private val session: BusSession,
    private val transport: ElmTransport
) {

    /**
     * Holds only successful reads, so failed or rejected scans go back to the bus on every cached
     * read.
     */
    private val cache = LinkedHashMap<EcuModule, CachedDtcSet>()

    suspend fun read(profile: VehicleProfile, module: EcuModule): List<DtcCode> = session.mutex.withLock {
        readReportLocked(profile, module).codes
    }

    suspend fun readCached(
        profile: VehicleProfile,
        module: EcuModule,
        maxAgeMs: Long = DTC_CACHE_TTL_MS
    ): List<DtcCode> = session.mutex.withLock {
        val cached = cache[module]
        val now = System.currentTimeMillis()
        // Age must fall in 0..maxAgeMs inclusive, so a negative age from a clock step back counts
        // as stale. Example: stored at 10_000 ms, read at 14_999 gives age 4_999 and the cached
        // list is returned; read at 15_001 goes to the bus.
        if (cached != null && now - cached.timestampMs in 0..maxAgeMs) {
            return@withLock cached.dtcs
        }
        readReportLocked(profile, module).codes
    }

    suspend fun readReport(profile: VehicleProfile, module: EcuModule): DtcModuleScan = session.mutex.withLock {
        readReportLocked(profile, module)
    }

    suspend fun clear(profile: VehicleProfile, module: EcuModule): Result<String> = session.mutex.withLock {
        clearLocked(profile, module)
    }

    /**
     * Forces the next cached read of this module to query the bus.
     */
    fun invalidate(module: EcuModule) {
        cache.remove(module)
    }

    fun clearCache() {
        cache.clear()
    }

    /**
     * Same check as readCached but without locking, for callers already inside session.mutex; the
     * kotlinx Mutex is not reentrant, so calling the public version there would suspend forever.
     */
    internal suspend fun readCachedLocked(
        profile: VehicleProfile,
        module: EcuModule,
        maxAgeMs: Long = DTC_CACHE_TTL_MS
    ): List<DtcCode> {
        val cached = cache[module]
        val now = System.currentTimeMillis()
        if (cached != null && now - cached.timestampMs in 0..maxAgeMs) return cached.dtcs
        return readReportLocked(profile, module).codes
    }

    internal suspend fun refreshLocked(profile: VehicleProfile, module: EcuModule): List<DtcCode> =
        refreshReportLocked(profile, module).codes

    /**
     * Ignores the cache and always queries the bus, refreshing the entry on success.
     */
    internal suspend fun refreshReportLocked(profile: VehicleProfile, module: EcuModule): DtcModuleScan =
        readReportLocked(profile, module)

    internal suspend fun readLocked(profile: VehicleProfile, module: EcuModule): List<DtcCode> =
        readReportLocked(profile, module).codes

    private suspend fun readReportLocked(profile: VehicleProfile, module: EcuModule): DtcModuleScan {
        val srsKLineHeader = session.srsKLineHeader
        // Without a K-Line header, SRS is read over CAN like any other module.
        if (module == EcuModule.SRS && srsKLineHeader != null) {
            return readSrsKLineReportLocked(srsKLineHeader)
        }

        // The switch must happen before effectiveRx so that replies are filtered by this module's
        // receive header.
        session.switchTo(profile, module)
        val rx = session.effectiveRx(profile, module)

        if (module == EcuModule.ECM) {
            // Both Mode 03 (confirmed) and Mode 07 (pending) are always sent, and the scan
            // succeeds if either reply is positive.
            val confirmed = IsoTpParser.extractCanPayload(transport.sendCommand("03", timeoutMs = 1800), rx)
            val pending = IsoTpParser.extractCanPayload(transport.sendCommand("07", timeoutMs = 1800), rx)
            // Positive response SID is the request service + 0x40
            val hasConfirmed = confirmed.isPositiveService(0x43)
            val hasPending = pending.isPositiveService(0x47)
            if (!hasConfirmed && !hasPending) {
                return failedScan(confirmed, pending)
            }
            // distinctBy keeps the first occurrence, so a code reported by both modes keeps its
            // confirmed label.
            val codes = (
                IsoTpParser.decodeDtcsFromPayload(confirmed, module, "Подтверждённая (Mode 03)")
                    + IsoTpParser.decodeDtcsFromPayload(pending, module, "Ожидающая (Mode 07)")
                ).distinctBy { it.code }
            cache[module] = CachedDtcSet(System.currentTimeMillis(), codes)
            return DtcModuleScan(DtcScanState.SUCCESS, codes)
        }

        // Its reply is not checked; the read commands below are sent whether or not it succeeded.
        transport.sendCommand("10C0", timeoutMs = 1200)
        // Each entry is the request service byte plus 0x40, e.g. 0x17 to 0x57 and 0x19 to 0x59.
        val expectedSidByCommand = mapOf(
            "17FF00" to 0x57,
            "1800FF00" to 0x58,
            "1902AF" to 0x59,
            "03" to 0x43
        )
        var negativeNrc: Int? = null
        // The first reply that is non-empty, not negative and carries the expected service byte
        // wins. Example: if 17FF00 returns a negative reply and 1800FF00 returns 0x58, the scan
        // succeeds with detail naming 1800FF00.
        for (command in listOf("17FF00", "1800FF00", "1902AF", "03")) {
            val payload = IsoTpParser.extractCanPayload(transport.sendCommand(command, timeoutMs = 1800), rx)
            if (payload.isEmpty()) continue
            if (IsoTpParser.isNegativeResponse(payload)) {
                // A later negative reply overwrites an earlier one, so only the last code is
                // reported.
                negativeNrc = IsoTpParser.negativeResponseCode(payload)
                continue
            }
            val expectedSid = expectedSidByCommand[command]
            if (expectedSid != null && payload[0].toInt() and 0xFF != expectedSid) {
                continue
            }
            val codes = IsoTpParser.decodeDtcsFromPayload(payload, module)
            cache[module] = CachedDtcSet(System.currentTimeMillis(), codes)
            return DtcModuleScan(DtcScanState.SUCCESS, codes, "Ответ получен командой $command")
        }
        // REJECTED only when at least one command got a negative reply; silence from all four
        // gives NO_RESPONSE.
        return negativeNrc
            ?.let {
                DtcModuleScan(
                    DtcScanState.REJECTED,
                    detail = "Блок отклонил чтение DTC: ${IsoTpParser.describeNrc(it)}"
                )
            }
            ?: DtcModuleScan(
                DtcScanState.NO_RESPONSE,
                detail = "Блок не ответил на команды чтения DTC"
            )
    }

    private suspend fun readSrsKLineReportLocked(headerHex: String): DtcModuleScan {
        // Selects protocol 5, sets the K-Line header and resets the receive filter; the session
        // fields are updated so it knows the adapter left CAN.
        transport.sendCommand("ATSP5", timeoutMs = 1200)
        transport.sendCommand("ATSH$headerHex", timeoutMs = 1000)
        transport.sendCommand("ATCRA", timeoutMs = 800)
        session.currentProtocolMode = "5"
        session.currentTxHeader = headerHex
        session.currentRxHeader = null

        return try {
            val sessionRaw = transport.sendCommand("10C0", timeoutMs = 1500)
            val dtcRaw = transport.sendCommand("17FF00", timeoutMs = 1500)
            val sessionPayload = IsoTpParser.extractCanPayload(sessionRaw, null)
            val dtcPayload = IsoTpParser.extractCanPayload(dtcRaw, null)
            // A positive session reply alone is enough for SUCCESS, and the codes are then
            // whatever the DTC payload decodes to.
            if (sessionPayload.isPositiveService(0x50) || dtcPayload.isPositiveService(0x57, 0x58, 0x53)) {
                val codes = IsoTpParser.decodeDtcsFromPayload(dtcPayload, EcuModule.SRS)
                cache[EcuModule.SRS] = CachedDtcSet(System.currentTimeMillis(), codes)
                DtcModuleScan(DtcScanState.SUCCESS, codes, "Ответ получен по K-Line $headerHex")
            } else if (anyNegative(sessionPayload, dtcPayload)) {
                DtcModuleScan(DtcScanState.REJECTED, detail = "SRS K-Line отклонил чтение DTC")
            } else {
                DtcModuleScan(DtcScanState.NO_RESPONSE, detail = "SRS K-Line не ответил на чтение DTC")
            }
        } finally {
            // Restore the CAN protocol after the K-Line exchange
            session.ensureCanProtocol()
        }
    }

    private fun failedScan(firstPayload: ByteArray, secondPayload: ByteArray): DtcModuleScan {
        // The first payload's negative code takes precedence over the second's.
        val nrc = IsoTpParser.negativeResponseCode(firstPayload) ?: IsoTpParser.negativeResponseCode(secondPayload)
        return if (nrc != null) {
            DtcModuleScan(DtcScanState.REJECTED, detail = "ECM отклонил чтение DTC: ${IsoTpParser.describeNrc(nrc)}")
        } else {
            DtcModuleScan(DtcScanState.NO_RESPONSE, detail = "ECM не ответил на Mode 03/07")
        }
    }

    private fun ByteArray.isPositiveService(vararg allowedServices: Int): Boolean {
        if (isEmpty() || IsoTpParser.isNegativeResponse(this)) return false
        // The byte is masked to 0..255 before the membership test, since Kotlin bytes are signed.
        return this[0].toInt() and 0xFF in allowedServices
    }

    private fun anyPositive(vararg payloads: ByteArray): Boolean =
        payloads.any { it.isNotEmpty() && !IsoTpParser.isNegativeResponse(it) }
    private fun anyNegative(vararg payloads: ByteArray): Boolean = payloads.any { IsoTpParser.isNegativeResponse(it) }

    internal suspend fun clearLocked(profile: VehicleProfile, module: EcuModule): Result<String> {
        // A non-null message means the stationary check refused; the method returns before any bus
        // traffic or cache change.
        session.requireStationary(profile, "Сброс DTC ${module.shortName}")
            ?.let { return Result.failure(IllegalStateException(it)) }
        // Dropped before the attempt, so even a failed clear forces the next read to query the
        // bus.
        cache.remove(module)
        if (module == EcuModule.SRS && session.srsKLineHeader != null) {
            transport.sendCommand("ATSP5", timeoutMs = 1200)
            transport.sendCommand("ATSH${session.srsKLineHeader}", timeoutMs = 1000)
            transport.sendCommand("ATCRA", timeoutMs = 800)
            session.currentProtocolMode = "5"
            val response = try {
                transport.sendCommand("10C0", timeoutMs = 1200)
                IsoTpParser.extractCanPayload(transport.sendCommand("14FF00", timeoutMs = 1800), null)
            } finally {
                session.ensureCanProtocol()
            }
            // 0x54 is the positive reply to service 0x14.
            return if (response.isPositiveService(0x54)) {
                Result.success("Ошибки блока SRS (K-Line) очищены")
            } else {
                Result.failure(IllegalStateException("SRS (K-Line) отклонил сброс ошибок"))
            }
        }

        session.switchTo(profile, module)
        val rx = session.effectiveRx(profile, module)
        if (module == EcuModule.ECM) {
            // The ECM clears with Mode 04, whose positive reply is 0x44; any negative code is
            // appended to the failure text.
            val response = IsoTpParser.extractCanPayload(transport.sendCommand("04", timeoutMs = 2000), rx)
            if (response.isPositiveService(0x44)) {
                return Result.success("Ошибки блока ${module.titleRu} очищены")
            }
            val nrc = IsoTpParser.negativeResponseCode(response)
            val suffix = nrc?.let { ": ${IsoTpParser.describeNrc(it)}" }.orEmpty()
            return Result.failure(IllegalStateException("Не удалось сбросить ошибки ECM$suffix"))
        }

        transport.sendCommand("10C0", timeoutMs = 1200)
        var negativeNrc: Int? = null
        // The variants are tried in order until one returns 0x54, keeping the last negative code
        // seen.
        for (command in listOf("14FF00", "140000", "14FFFF", "14FFFFFF", "14")) {
            val response = IsoTpParser.extractCanPayload(transport.sendCommand(command, timeoutMs = 2000), rx)
            if (response.isPositiveService(0x54)) {
                return Result.success("Ошибки блока ${module.titleRu} очищены ($command)")
            }
            IsoTpParser.negativeResponseCode(response)?.let { negativeNrc = it }
        }

        // If no variant succeeded, Mode 04 is tried after 1081 as a final attempt before reporting
        // failure with the last negative code, or with no-response text if none was seen.
        transport.sendCommand("1081", timeoutMs = 1000)
        val verification = IsoTpParser.extractCanPayload(transport.sendCommand("04", timeoutMs = 2000), rx)
        if (verification.isPositiveService(0x44)) {
            return Result.success("Ошибки блока ${module.titleRu} очищены (Mode 04)")
        }
        return Result.failure(
            IllegalStateException(
                "Блок ${module.shortName} не сбросил ошибки: ${negativeNrc?.let(IsoTpParser::describeNrc) ?: "Блок не ответил на команды сброса"}"
            )
        )
    }

    private data class CachedDtcSet(
        val timestampMs: Long,
        val dtcs: List<DtcCode>
    )

    companion object {
        /**
         * Default freshness window for cached reads, 5 seconds.
         */
        const val DTC_CACHE_TTL_MS = 5_000L
    }
}
