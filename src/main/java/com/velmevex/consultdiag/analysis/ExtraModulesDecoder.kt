/*
 * Turns raw 2101 response bytes from the IPDM and the 743/763 instrument cluster into display
 * models with Russian summaries, and lists fixed IPDM actuator test commands. Both decoders first
 * reject short or negative responses, with IsoTpParser's check, then mask bytes to unsigned values
 * before reading fields. The object holds no mutable state, so calls can come in any order.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.protocol.IsoTpParser
import java.util.Locale

/**
 * Расшифровка сырых ответов 2101 и список тестов актуаторов для доп. модулей (IPDM, приборка).
 */
object ExtraModulesDecoder {

    data class IpdmCommand(val id: String, val titleRu: String, val hexPayload: String)

    data class IpdmDecoded(
        val rawHex: String,
        val relaysSummaryRu: String,
        val bitsHex: String
    )

    data class MeterDecoded(
        val rawHex: String,
        val rawWord9: Int?,
        val word12: Int?,
        val word36: Int?,
        val byte38: Int?,
        val summaryRu: String
    )

    /**
     * Six fixed tests; each hexPayload is kept as text.
     */
    val ipdmActiveTests: List<IpdmCommand> = listOf(
        IpdmCommand("fan_low", "Вентилятор охлаждения (Малая)", "30080001"),
        IpdmCommand("fan_high", "Вентилятор охлаждения (Высокая)", "30080002"),
        IpdmCommand("ac_clutch", "Муфта компрессора A/C", "30090001"),
        IpdmCommand("low_beam", "Ближний свет фар (IPDM)", "30050001"),
        IpdmCommand("high_beam", "Дальний свет фар (IPDM)", "30050002"),
        IpdmCommand("wipers", "Стеклоочиститель (IPDM)", "300C0001")
    )

    /**
     * Ответ 2101 IPDM: флаги реле читаются из байта [2],
     * все байты начиная с [2] выводятся в bitsHex.
     */
    fun decodeIpdm2101(payload: ByteArray): IpdmDecoded {
        /**
         * Here rawHex is returned empty, whereas the meter decoder keeps the raw hex even on
         * rejection.
         */
        if (payload.size < 3 || IsoTpParser.isNegativeResponse(payload)) {
            return IpdmDecoded(
                rawHex = "",
                relaysSummaryRu = "Нет валидного ответа 2101",
                bitsHex = "—"
            )
        }
        /**
         * Masking makes the byte unsigned. For example, 0x89 gives 137, which sets bits 0x01, 0x08
         * and 0x80, so three labels are listed.
         */
        val b2 = payload[2].toInt() and 0xFF
        val bitsHex = payload.drop(2).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

        /**
         * Only bits 0x01, 0x08, 0x10 and 0x80 get labels; the other bits appear only in the hex
         * values.
         */
        val activeFlags = buildList {
            if (b2 and 0x01 != 0) add("Зажигание/Реле")
            if (b2 and 0x08 != 0) add("Стартер/Топливн. цепь")
            if (b2 and 0x10 != 0) add("Габариты/Свет")
            if (b2 and 0x80 != 0) add("Главное реле ECM")
        }
        /**
         * When no labelled bit is set, the summary still shows the full flag byte in hex.
         */
        val summary = if (activeFlags.isEmpty()) {
            "Флаги 0x%02X (спокойное состояние)".format(b2)
        } else {
            "Активно (0x%02X): ${activeFlags.joinToString(", ")}".format(b2)
        }

        return IpdmDecoded(
            rawHex = IsoTpParser.toHexString(payload),
            relaysSummaryRu = summary,
            bitsHex = bitsHex
        )
    }

    /**
     * Ответ 2101 приборки 743/763 (не менее 40 байт):
     *  [9..10]  счётчик/канал (16 бит)
     *  [12..13] канал (16 бит)
     *  [36..37] блок (16 бит)
     *  [38]     одиночный байт
     */
    fun decodeMeter2101(payload: ByteArray): MeterDecoded {
        // Index 38 is the highest one read, so this length check keeps every access below in
        // bounds.
        if (payload.size < 40 || IsoTpParser.isNegativeResponse(payload)) {
            return MeterDecoded(
                rawHex = IsoTpParser.toHexString(payload),
                rawWord9 = null, word12 = null, word36 = null, byte38 = null,
                summaryRu = "Короткий или отрицательный ответ приборки 743/763"
            )
        }
        val b = payload.map { it.toInt() and 0xFF }
        // Reads big-endian. For example, b[9]=0x01 and b[10]=0x2C give 300.
        fun u16(idx: Int) = (b[idx] shl 8) or b[idx + 1]

        val w9 = u16(9)
        val w12 = u16(12)
        val w36 = u16(36)
        val b38 = b[38]

        // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
        val summary = String.format(
            Locale.US,
            "Счётчик/канал[9..10]=%d (0x%04X) • Канал[12..13]=0x%04X • Блок[36..37]=%d • Байта[38]=0x%02X (%d)",
            w9, w9, w12, w36, b38, b38
        )
        return MeterDecoded(
            rawHex = IsoTpParser.toHexString(payload),
            rawWord9 = w9,
            word12 = w12,
            word36 = w36,
            byte38 = b38,
            summaryRu = summary
        )
    }
}
