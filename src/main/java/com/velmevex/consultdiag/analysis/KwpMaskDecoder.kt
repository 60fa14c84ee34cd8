package com.velmevex.consultdiag.analysis

import java.util.Locale

/**
 * Декодер битовых масок поддерживаемых идентификаторов (LID / DID).
 *
 * Каждый из 4 байтов маски кодирует 8 идентификаторов; старший бит
 * соответствует меньшему номеру.
 */
object KwpMaskDecoder {

    /**
     * Выделяет из маски список номеров LID'ов, помеченных как поддерживаемые.
     *
     * @param baseLid     номер LID'а, с которого отсчитывается маска
     * @param maskPayload ответ: 2 байта заголовка, затем 4 байта маски
     * @return список LID'ов, помеченных как supported
     */
    fun decodeSupportedLids(baseLid: Int, maskPayload: ByteArray): List<Int> {
        if (maskPayload.size < 6) return emptyList()
        val out = ArrayList<Int>()
        for (byteOffset in 0 until 4) {
            // The two header bytes are skipped, and bytes after the fourth mask byte are ignored.
            val maskByte = maskPayload[2 + byteOffset].toInt() and 0xFF
            for (bit in 7 downTo 0) {
                if ((maskByte shr bit) and 0x01 != 0) {
                    // Bit 7 of mask byte 0 maps to baseLid + 1 and bit 0 maps to baseLid + 8.
                    // Example: a first byte of 0x80 yields only baseLid + 1.
                    val lid = baseLid + byteOffset * 8 + (8 - bit)
                    out += lid
                }
            }
        }
        return out
    }

    /**
     * Тот же алгоритм для ответа UDS 0x22 (0x62, старший и младший байт DID, 4 байта маски).
     */
    fun decodeUds22SupportedDids(maskPayload: ByteArray): List<Int> {
        if (maskPayload.size < 7) return emptyList()
        if ((maskPayload[0].toInt() and 0xFF) != 0x62) return emptyList()
        val didHi   = maskPayload[1].toInt() and 0xFF
        val didBase = maskPayload[2].toInt() and 0xFF
        val out = ArrayList<Int>()
        for (byteOffset in 0 until 4) {
            val maskByte = maskPayload[3 + byteOffset].toInt() and 0xFF
            for (bit in 7 downTo 0) {
                if ((maskByte shr bit) and 0x01 != 0) {
                    val didLo = didBase + byteOffset * 8 + (8 - bit)
                    // Low bytes past 0xFF are dropped rather than carried into didHi. Example:
                    // didBase 0xE0, byte 3, bit 0 gives 0x100, which is dropped.
                    if (didLo <= 0xFF) out += (didHi shl 8) or didLo
                }
            }
        }
        return out
    }

    /**
     * Only the low byte is printed, so 0x1A5 with service "21" becomes "21A5".
     */
    fun formatLidList(serviceHex: String, lids: List<Int>): String =
        lids.joinToString(", ") { "${serviceHex.uppercase(Locale.US)}${"%02X".format(it and 0xFF)}" }
}
