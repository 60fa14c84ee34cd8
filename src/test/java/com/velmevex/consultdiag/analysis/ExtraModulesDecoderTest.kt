/*
 * Checks ExtraModulesDecoder on hand-built frames. The IPDM 2101 decoder must name active relays
 * or report a quiet flag byte, and must reject short or negative replies. The meter 2101 decoder
 * must read big-endian words from a 40-byte reply and give nothing for a 39-byte one.
 */
package com.velmevex.consultdiag.analysis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExtraModulesDecoderTest {
    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun ipdmNamesActiveRelayFlagsOrQuietState() {
        val active = ExtraModulesDecoder.decodeIpdm2101(frame(0x61, 0x01, 0x99, 0x20))
        assertEquals("Активно (0x99): Зажигание/Реле, Стартер/Топливн. цепь, Габариты/Свет, Главное реле ECM", active.relaysSummaryRu)
        // bitsHex covers every byte after the 61 01 header.
        assertEquals("99 20", active.bitsHex)
        // Flags 0x06 produce the quiet-state text instead of relay names, with the flag byte
        // printed in hex.
        assertEquals("Флаги 0x06 (спокойное состояние)", ExtraModulesDecoder.decodeIpdm2101(frame(0x61, 0x01, 0x06)).relaysSummaryRu)
        // A reply with no flag byte and a 7F negative reply both give the no-valid-reply text and
        // an empty raw hex.
        for (bad in listOf(frame(0x61, 0x01), frame(0x7F, 0x21, 0x11))) {
            val d = ExtraModulesDecoder.decodeIpdm2101(bad)
            assertEquals("Нет валидного ответа 2101", d.relaysSummaryRu)
            assertEquals("", d.rawHex)
        }
    }

    @Test
    fun meterReadsBigEndianWordsFromFortyBytesOnly() {
        // Bytes 9–10 hold 0x012C, which is 300. Bytes 12–13 hold 0xABCD, bytes 36–37 hold 7, and
        // byte 38 holds 0xFE. Indexes count from the 61 of the header.
        val p = IntArray(40).also { it[0] = 0x61; it[1] = 0x01; it[9] = 0x01; it[10] = 0x2C; it[12] = 0xAB; it[13] = 0xCD; it[36] = 0x00; it[37] = 0x07; it[38] = 0xFE }
        val m = ExtraModulesDecoder.decodeMeter2101(frame(*p))
        assertEquals(listOf(300, 0xABCD, 7, 0xFE), listOf(m.rawWord9, m.word12, m.word36, m.byte38))
        // With the last byte dropped the reply is 39 bytes: the fields are null and the summary
        // names the short-reply case.
        val short = ExtraModulesDecoder.decodeMeter2101(frame(*p.copyOf(39)))
        assertNull(short.rawWord9)
        assertEquals("Короткий или отрицательный ответ приборки 743/763", short.summaryRu)
    }
}
