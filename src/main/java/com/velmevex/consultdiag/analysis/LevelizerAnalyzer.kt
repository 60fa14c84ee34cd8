/*
 * Checks whether a block header is barred from INITIALIZE and whether a hex string looks like an
 * allowed Work Support command, then turns sensor response frames into per-byte readings.
 * extractDataBytes skips a positive-response header (0x62 skips 3 bytes, 0x61 skips 2) and numbers
 * the remaining bytes. analyzeFrame runs it on the current frame and on an optional baseline,
 * pairs bytes by that number, scales each to 0-5 V and sorts by size of change.
 * interpretInitResponse turns an empty, negative or positive reply into a Result with a message.
 * No state is kept between calls.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.protocol.IsoTpParser
import java.util.Locale

/**
 * Анализ режима LEVELIZER: проверка команд Work Support, разбор кадров датчика и ответа на INITIALIZE.
 */
object LevelizerAnalyzer {

    /** Заголовки TX блоков, для которых INITIALIZE запрещён (на K-Line ограничение не действует). */
    private val PROTECTED_TX_HEADERS = setOf("7E0", "7E1", "740", "741", "743", "744", "745", "74D", "752", "7B0")

    /**
     * On K-Line every header is allowed; otherwise the header is trimmed and upper-cased, so "
     * 7e0" matches "7E0".
     */
    fun isBlockedFromInitialize(txHex: String, isKLine: Boolean): Boolean {
        if (isKLine) return false
        return txHex.trim().uppercase(Locale.US) in PROTECTED_TX_HEADERS
    }

    fun isValidWorkSupportCommand(cmdHex: String): Boolean {
        val clean = cmdHex.trim().uppercase(Locale.US).replace(" ", "")
        // After spaces are removed the length must be even and 4 to 12 characters, i.e. 2 to 6
        // bytes: "3101" passes, "310" fails.
        if (clean.length !in 4..12 || clean.length % 2 != 0) return false
        if (!clean.all { it in '0'..'9' || it in 'A'..'F' }) return false
        val sid = clean.take(2)
        // Only the first byte, the service ID, is checked; the remaining bytes may be any hex.
        return sid in setOf("30", "31", "3B", "2F")
    }

    /**
     * Возвращает пары `(byteIndexAfterResponseHeader, rawBlockValue)` для байтов данных ответа.
     */
    fun extractDataBytes(payload: ByteArray): List<Pair<Int, Int>> {
        if (payload.isEmpty() || IsoTpParser.isNegativeResponse(payload)) return emptyList()

        val bytes = payload.map { it.toInt() and 0xFF }

        // Пропускаем заголовок положительного ответа: 0x62 — 3 байта, 0x61 — 2 байта, иначе сырые байты.
        val start = when {
            // The header is skipped only when the frame is long enough: a 2-byte frame starting
            // with 0x62 matches neither branch and is returned whole from index 0.
            bytes.isNotEmpty() && bytes[0] == 0x62 && bytes.size >= 3 -> 3
            bytes.isNotEmpty() && bytes[0] == 0x61 && bytes.size >= 2 -> 2
            else -> 0
        }

        // A frame that is exactly the header, e.g. 62 01 02, leaves start equal to size and yields
        // no data bytes.
        if (start >= bytes.size) return emptyList()
        // Numbering starts at the first data byte: 62 01 02 A0 B0 gives (0, 0xA0) and (1, 0xB0).
        return (start until bytes.size).mapIndexed { idx, pos -> idx to bytes[pos] }
    }

    data class ChannelReading(
        val byteIndex: Int,
        val payloadIndex: Int,
        val rawValue: Int,
        val voltScaled5V: Double,
        val deltaFromBase: Int? = null,
        val deltaVolt5V: Double? = null
    ) {
        /**
         * A reading with no baseline counts as unchanged.
         */
        val changed: Boolean get() = (deltaFromBase ?: 0) != 0
    }

    fun analyzeFrame(payload: ByteArray, baselinePayload: ByteArray? = null): List<ChannelReading> {
        val current = extractDataBytes(payload)
        if (current.isEmpty()) return emptyList()

        // Baseline bytes are matched by data position after their own header is skipped, not by
        // raw offset.
        val baseMap = baselinePayload
            ?.let { extractDataBytes(it).associate { (idx, value) -> idx to value } }
            .orEmpty()

        // Смещение заголовка должно совпадать с тем, что пропустил extractDataBytes.
        val first = payload[0].toInt() and 0xFF
        // Repeats the header rule of extractDataBytes so payloadIndex points back into the raw
        // frame; payload cannot be empty here because current is non-empty.
        val startPayloadIndex = when {
            first == 0x62 && payload.size >= 3 -> 3
            first == 0x61 && payload.size >= 2 -> 2
            else -> 0
        }
        // Readings are sorted by absolute delta, largest first; readings without a baseline sort
        // as zero and, since the sort is stable, keep frame order among equals.
        return current.map { (idx, raw) ->
            // Байт 0x00-0xFF масштабируется в 0-5V.
            val volt = raw * 5.0 / 255.0
            val baseRaw = baseMap[idx]
            // Delta stays null when the baseline has no byte at this index, for example when the
            // baseline frame is shorter.
            val delta = baseRaw?.let { raw - it }
            val deltaVolt = delta?.let { it * 5.0 / 255.0 }
            ChannelReading(
                byteIndex = idx,
                payloadIndex = startPayloadIndex + idx,
                rawValue = raw,
                voltScaled5V = volt,
                deltaFromBase = delta,
                deltaVolt5V = deltaVolt
            )
        }.sortedByDescending { kotlin.math.abs(it.deltaFromBase ?: 0) }
    }

    /**
     * Разбирает ответ блока на команду INITIALIZE: пустой или отрицательный ответ — ошибка с подсказкой.
     */
    fun interpretInitResponse(payload: ByteArray): Result<String> {
        if (payload.isEmpty()) return Result.failure(IllegalStateException("Блок не ответил на команду инициализации (NO DATA)"))
        if (IsoTpParser.isNegativeResponse(payload)) {
            val nrc = IsoTpParser.negativeResponseCode(payload)
            // Listed codes get specific hints; a null code gets the generic text; other codes use
            // IsoTpParser.describeNrc and fall back to the generic text.
            val hint = when (nrc) {
                0x22 -> "INITIALIZE NOT DONE: проверьте условия (ровная площадка, пустой авто, зажигание ON, двигатель 0 RPM, не качать кузов)"
                0x12, 0x11 -> "Команда/подфункция не поддерживается этим блоком (проверьте скан Work Support 3100/3000)"
                0x31 -> "Неверный идентификатор рутины для этого блока (requestOutOfRange)"
                0x33 -> "Требуется доступ безопасности (Security Access)"
                null -> "Неизвестный код отказа ЭБУ"
                else -> IsoTpParser.describeNrc(nrc) ?: "Неизвестный код отказа ЭБУ"
            }
            return Result.failure(IllegalStateException("Отклонено блоком: $hint"))
        }
        // Any non-empty reply that is not negative counts as success, and its bytes are echoed as
        // hex.
        return Result.success("INITIALIZE COMPLETE — базовая точка датчика сохранена (ответ: ${IsoTpParser.toHexString(payload)})")
    }

}
