/*
 * Turns the text an adapter prints for a diagnostic request into response bytes, then decodes
 * those bytes into values for display. extractCanPayload is the entry point: it cleans the raw
 * text with cleanResponse, turns each hex line into a frame, drops frames from other ECUs and
 * ResponsePending frames, and joins single or multi-frame ISO-TP messages into one payload. The
 * other functions are stateless decoders that run on that payload. They handle negative responses
 * and their codes, the two temperature conversions, LID support bitmasks, fault codes in several
 * service layouts, Mode 06 records and ASCII text.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.EcuModule
import java.util.Locale

object IsoTpParser {

    /**
     * Turns CR into a line break and strips '>' prompt characters anywhere in a line, then drops
     * empty lines and adapter status lines. A data line with "BUFFER FULL" after its hex is kept
     * here and cut later in extractCanPayload.
     */
    fun cleanResponse(raw: String): List<String> =
        raw.replace("\r", "\n")
            .split('\n')
            .map { it.replace(">", "").trim() }
            .filter {
                it.isNotEmpty() &&
                    !it.startsWith("SEARCHING", ignoreCase = true) &&
                    !it.startsWith("BUS INIT", ignoreCase = true) &&
                    !it.equals("OK", ignoreCase = true) &&
                    !it.equals("BUFFER FULL", ignoreCase = true) &&
                    !it.equals("STOPPED", ignoreCase = true)
            }

    fun extractCanPayload(raw: String, expectedRxHeader: String? = null): ByteArray {
        val lines = cleanResponse(raw)
        if (lines.isEmpty()) return ByteArray(0)

        // A line is kept only if, after cutting any trailing status text and removing spaces, it
        // is at least four characters and all hex. Any line with other text is dropped here.
        val hexNoSpaces = lines.mapNotNull { line ->
            val trimmed = line.substringBefore("BUFFER FULL").substringBefore("STOPPED").replace(" ", "")
            if (trimmed.length >= 4 && trimmed.all { it in ('0'..'9') || it in ('A'..'F') || it in ('a'..'f') }) {
                trimmed.uppercase(Locale.US)
            } else null
        }
        if (hexNoSpaces.isEmpty()) return ByteArray(0)

        val expectedHdrClean = expectedRxHeader?.trim()?.uppercase(Locale.US)
        val frames = mutableListOf<List<Int>>()

        for (line in hexNoSpaces) {
            // KWP-кадр: байт формата 0x80..0xBF, длина данных в младших 6 битах, данные с 4-го байта
            val kwpFormat = if (line.length >= 6) line.substring(0, 2).toIntOrNull(16) ?: -1 else -1
            // A format byte in 0x80..0xBF marks a KWP line. Bytes past the declared length are cut
            // off, so for "83F1105001AAC5" the format byte 0x83 gives [50, 01, AA].
            if (kwpFormat in 0x80..0xBF) {
                val dataLength = kwpFormat and 0x3F
                val endIndex = minOf(6 + (dataLength * 2), line.length)
                val kwpBytes = line.substring(6, endIndex).chunked(2).mapNotNull { it.toIntOrNull(16) }
                // A ResponsePending reply (7F xx 78) is skipped here too; the real answer follows.
                if (kwpBytes.isNotEmpty() && !(kwpBytes.size >= 3 && kwpBytes[0] == 0x7F && kwpBytes[2] == 0x78)) frames += kwpBytes
                continue
            }

            // An expected 8-character header makes any even-length remainder of at least two hex
            // digits count as a 29-bit line. Without one, a line needs at least 18 characters, an
            // even length and an 18 or 19 prefix.
            val is29BitHeader = (expectedHdrClean != null && expectedHdrClean.length == 8 && line.length >= 10 && (line.length - 8) % 2 == 0) ||
                (line.length >= 18 && line.length % 2 == 0 && (line.startsWith("18") || line.startsWith("19")))
            // An 11-bit line has a 3-character header, so the rest must be whole bytes. For
            // example, "7E803410C1A" splits into "7E8" and "03410C1A".
            val is11BitHeader = !is29BitHeader && line.length >= 5 && (line.length - 3) % 2 == 0

            // If neither header shape matches, the whole line is treated as payload with no
            // header, so the RX filter below cannot reject it.
            val (header, payloadHex) = when {
                is29BitHeader -> line.substring(0, 8) to line.substring(8)
                is11BitHeader -> line.substring(0, 3) to line.substring(3)
                else -> null to line
            }

            // Фильтруем чужие ECU по RX-заголовку
            if (expectedHdrClean != null && header != null && header != expectedHdrClean) continue

            val bytes = payloadHex.chunked(2).mapNotNull { it.toIntOrNull(16) }
            if (bytes.isNotEmpty()) {
                // Пропускаем промежуточный ответ ResponsePending (7F xx 78)
                if (bytes.size >= 4 && bytes[0] and 0xF0 == 0x00 && bytes[1] == 0x7F && bytes[3] == 0x78) {
                    continue
                }
                frames += bytes
            }
        }

        if (frames.isEmpty()) return ByteArray(0)

        val first = frames.first()
        // The upper nibble of the first frame's first byte is its ISO-TP PCI type, and that type
        // alone decides how the whole message is rebuilt.
        val pci = (first[0] and 0xF0) shr 4
        return when (pci) {
            // For a single frame the low nibble is the byte count, so [03, 41, 0C, 1A] yields [41,
            // 0C, 1A].
            0x0 -> {
                val len = first[0] and 0x0F
                first.drop(1).take(len).map { it.toByte() }.toByteArray()
            }
            0x1 -> {
                if (first.size < 2) return ByteArray(0)
                // The first frame carries a 12-bit total length. For example, [10, 14, ...] gives
                // 0x014 = 20, made from 6 bytes here plus 7 from each of two consecutive frames.
                val totalLen = ((first[0] and 0x0F) shl 8) or first[1]
                val result = mutableListOf<Int>()
                result += first.drop(2)
                var expectedSeq = 1
                // Flow-control and single frames are skipped. A second first frame or an
                // out-of-order sequence number ends the message, and the sequence runs from 0x0F
                // back to 0.
                for (frame in frames.drop(1)) {
                    val type = (frame[0] and 0xF0) shr 4
                    if (type == 0x1) break
                    if (type != 0x2) continue
                    val seq = frame[0] and 0x0F
                    if (seq != expectedSeq) break
                    result += frame.drop(1)
                    expectedSeq = (expectedSeq + 1) and 0x0F
                }
                val uppercaseRaw = raw.uppercase(Locale.US)
                val truncatedByAdapter = uppercaseRaw.contains("BUFFER FULL")
                // A short message is rejected unless the adapter reported BUFFER FULL. In that
                // case the partial bytes are returned, since take() keeps what exists.
                if (totalLen <= 0 || (result.size < totalLen && !truncatedByAdapter)) {
                    return ByteArray(0)
                }
                result.take(totalLen).map { it.toByte() }.toByteArray()
            }
            // A message that starts with a consecutive or flow-control frame has no length to
            // rebuild from. Any higher nibble means the frame has no PCI, so it is returned whole,
            // which is how KWP bytes come through.
            0x2, 0x3 -> ByteArray(0)
            else -> first.map { it.toByte() }.toByteArray()
        }
    }

    /**
     * Needs at least three bytes so that negativeResponseCode can read the NRC at index 2.
     */
    fun isNegativeResponse(payload: ByteArray): Boolean =
        payload.size >= 3 && (payload[0].toInt() and 0xFF) == 0x7F

    fun negativeResponseCode(payload: ByteArray): Int? =
        if (isNegativeResponse(payload)) payload[2].toInt() and 0xFF else null

    /**
     * Masking keeps negative bytes positive, so [0x0A, 0xFF] prints as "0A FF".
     */
    fun toHexString(bytes: ByteArray): String =
        if (bytes.isEmpty()) "" else bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }

    /**
     * Only the low 8 bits are matched. An unlisted code such as 0x7E falls back to "NRC 0x7E".
     */
    fun describeNrc(nrc: Int): String = when (nrc and 0xFF) {
        0x10 -> "NRC 0x10: Общий отказ блока"
        0x11 -> "NRC 0x11: Сервис не поддерживается блоком"
        0x12 -> "NRC 0x12: Подназначение/параметр (LID) не поддерживается блоком"
        0x13 -> "NRC 0x13: Неверная длина или формат команды"
        0x22 -> "NRC 0x22: Условия не выполнены — заглушите двигатель, включите зажигание (IGN ON) и переведите селектор в P"
        0x31 -> "NRC 0x31: Запрос вне допустимого диапазона"
        0x33 -> "NRC 0x33: Доступ ограничен (требуется Seed-Key авторизация)"
        0x78 -> "NRC 0x78: Блок обрабатывает запрос (ResponsePending)"
        0x80 -> "NRC 0x80: Требуется расширенная диагностическая сессия (10 C0)"
        else -> "NRC 0x%02X".format(nrc and 0xFF)
    }

    /**
     * Evaluates a fifth-degree polynomial of the masked byte from precomputed powers. Raw 0 gives
     * -36.6.
     */
    fun jatcoTempFromRawByte(raw: Int): Double {
        val x = (raw and 0xFF).toDouble()
        val x2 = x * x
        val x3 = x2 * x
        val x4 = x3 * x
        val x5 = x4 * x
        return (2.344e-9 * x5) -
            (1.387e-6 * x4) +
            (0.0003193 * x3) -
            (0.03501 * x2) +
            (2.302 * x) - 36.6
    }

    fun jatcoTempFromVoltage(volts: Double): Double? {
        // Readings outside 0.15–2.55 V give null. Readings inside that range but beyond the table
        // ends are clamped to 0.0 or 145.0.
        if (volts < 0.15 || volts > 2.55) return null
        val table = listOf(
            2.400 to 0.0,
            2.050 to 20.0,
            1.650 to 40.0,
            1.280 to 60.0,
            0.950 to 80.0,
            0.680 to 100.0,
            0.460 to 120.0,
            0.250 to 145.0,
        )
        if (volts >= table.first().first) return table.first().second
        if (volts <= table.last().first) return table.last().second
        // Voltage falls as temperature rises, so each row pair is interpolated downward. For
        // example, 1.465 V lies halfway between 1.650 and 1.280, which gives 40 + 0.5 × 20 = 50.0.
        for (idx in 0 until table.size - 1) {
            val (vHigh, tLow) = table[idx]
            val (vLow, tHigh) = table[idx + 1]
            if (volts in vLow..vHigh) {
                val frac = (vHigh - volts) / (vHigh - vLow)
                return tLow + frac * (tHigh - tLow)
            }
        }
        return null
    }

    fun decodeSupportedLidBitmask(bytes: ByteArray): List<String> {
        // Byte 1 is the base LID and bytes 2–5 are the bitmask. With at least six bytes the loop
        // always reads exactly four mask bytes.
        if (bytes.size < 6 || isNegativeResponse(bytes)) return emptyList()
        val ints = bytes.map { it.toInt() and 0xFF }
        val baseLid = ints.getOrElse(1) { 0 }
        val supported = mutableListOf<String>()
        for (byteIdx in 0 until minOf(4, ints.size - 2)) {
            val b = ints[byteIdx + 2]
            for (bit in 0 until 8) {
                // The most significant bit comes first and stands for base + 1. For example, base
                // 0x20 with byte 2 = 0x40 reports "22". The result wraps past 0xFF.
                if ((b and (1 shl (7 - bit))) != 0) {
                    val lid = ((byteIdx * 8) + baseLid + bit + 1) and 0xFF
                    supported += "%02X".format(lid)
                }
            }
        }
        return supported
    }

    /**
     * Two zero bytes are padding and give null. Otherwise the top two bits pick the letter, for
     * example 0x01 0x33 decodes to "P0133".
     */
    fun decodeDtcPair(highByte: Int, lowByte: Int): String? {
        val h = highByte and 0xFF
        val l = lowByte and 0xFF
        if (h == 0 && l == 0) return null
        val prefix = when ((h shr 6) and 0x03) { 0 -> 'P'; 1 -> 'C'; 2 -> 'B'; else -> 'U' }
        val d1 = (h shr 4) and 0x03
        val d2 = h and 0x0F
        val d3 = (l shr 4) and 0x0F
        val d4 = l and 0x0F
        return "%c%d%X%X%X".format(prefix, d1, d2, d3, d4)
    }

    fun decodeDtcsFromPayload(bytes: ByteArray, module: EcuModule, statusLabel: String = "Активна"): List<DtcCode> {
        if (bytes.isEmpty() || isNegativeResponse(bytes)) return emptyList()
        val ints = bytes.map { it.toInt() and 0xFF }
        val service = ints[0]
        val result = mutableListOf<DtcCode>()

        when (service) {
            0x43, 0x47, 0x4A -> {
                // An even-length payload is read as having a count byte at index 1. For example,
                // [43, 02, 01, 33, 04, 20] decodes P0133 and P0420. A declared count larger than
                // the pairs present falls back to the number of pairs.
                val hasCount = ints.size >= 2 && (ints.size - 2) % 2 == 0
                val pairStart = if (hasCount) 2 else 1
                val availableDtcCount = (ints.size - pairStart) / 2
                val declaredCount = if (hasCount) ints[1] else availableDtcCount
                val expectedCount = if (declaredCount in 0..availableDtcCount) declaredCount else availableDtcCount
                var decoded = 0
                var idx = pairStart
                // Zero pairs are skipped without counting toward the expected number.
                while (idx + 1 < ints.size && decoded < expectedCount) {
                    val code = decodeDtcPair(ints[idx], ints[idx + 1])
                    if (code != null) {
                        result.add(DtcCode(code, module, statusLabel, DtcDictionary.describe(code, module)))
                        decoded++
                    }
                    idx += 2
                }
            }
            // Records of three bytes begin at index 2. A trailing partial record is ignored, and
            // statusLabel is used only by the branch above.
            0x57, 0x58 -> {
                var idx = 2
                while (idx + 2 < ints.size) {
                    val code = decodeDtcPair(ints[idx], ints[idx + 1])
                    val stByte = ints[idx + 2]
                    if (code != null) {
                        val st = if ((stByte and 0x20) != 0 || (stByte and 0x40) != 0) "Активна" else "Сохранена"
                        result.add(DtcCode(code, module, st, DtcDictionary.describe(code, module)))
                    }
                    idx += 3
                }
            }
            0x59 -> {
                var idx = 3
                // Four-byte records begin at index 3, and only the first two code bytes are
                // decoded. Status bit 0 takes priority over bit 3.
                while (idx + 3 < ints.size) {
                    val code = decodeDtcPair(ints[idx], ints[idx + 1])
                    val dtcStatusByte = ints[idx + 3]
                    if (code != null) {
                        val st = when {
                            (dtcStatusByte and 0x01) != 0 -> "Активна (TestFailed)"
                            (dtcStatusByte and 0x08) != 0 -> "Подтверждена (Confirmed)"
                            else -> "Сохранена (History)"
                        }
                        result.add(DtcCode(code, module, st, DtcDictionary.describe(code, module)))
                    }
                    idx += 4
                }
            }
        }
        // Keeps the first record for each code, so a repeated code keeps the status it had first.
        // Any other service byte gives an empty list.
        return result.distinctBy { it.code }
    }

    fun parseMode06Misfires(bytes: ByteArray): Pair<Int, Int> {
        if (bytes.isEmpty() || isNegativeResponse(bytes)) return 0 to 0
        val ints = bytes.map { it.toInt() and 0xFF }
        if (ints[0] != 0x46) return 0 to 0

        var ewma = 0
        var current = 0
        var idx = 1
        // Each 9-byte record has its TID at offset 1 and a big-endian value at offsets 3–4. Later
        // records overwrite earlier ones, and a missing TID leaves 0.
        while (idx + 8 < ints.size) {
            val tid = ints[idx + 1]
            val value = (ints[idx + 3] shl 8) or ints[idx + 4]
            when (tid) {
                0x0B -> ewma = value
                0x0C -> current = value
            }
            idx += 9
        }
        return ewma to current
    }

    fun decodeLongestAscii(bytes: ByteArray, minLength: Int = 8): String {
        if (bytes.isEmpty()) return ""

        var best = ""
        val current = StringBuilder()

        // A strict comparison means that of two runs with equal length, the earlier one wins.
        fun consider() {
            if (current.length > best.length) best = current.toString()
            current.setLength(0)
        }

        for (b in bytes) {
            val v = b.toInt() and 0xFF
            if (v in 0x20..0x7E) current.append(v.toChar()) else consider()
        }
        consider()

        // The character filter runs only on the chosen run. If it shrinks that run below minLength
        // the result is "", and shorter runs are not looked at again.
        best = best.filter { it.isLetterOrDigit() || it in "-/ ." }
            .trim()

        return if (best.length >= minLength) best else ""
    }

    // Собирает печатные ASCII-символы полезной нагрузки начиная с startIndex.
    fun decodeAsciiFromPayload(bytes: ByteArray, startIndex: Int = 3): String {
        // Non-printable bytes are dropped rather than ending the text, so printable pieces on both
        // sides of them are joined together.
        if (bytes.size <= startIndex) return ""
        return bytes
            .drop(startIndex)
            .map { it.toInt() and 0xFF }
            .filter { it in 0x20..0x7E }
            .map { it.toChar() }
            .joinToString("")
            .trim()
    }
}
