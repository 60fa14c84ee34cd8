/*
 * Builds Digitronic frames and checks the D2 assembler and the two parsers. A frame is a ByteArray
 * filled with big-endian fields by u16 and u32, closed by withCrc and turned to hex text with
 * bytesToHex. live() starts from one valid 0x94 answer, and each test overwrites fields in its
 * edit hook before the checksum is written, so only the field under test breaks its rules.
 */
package com.velmevex.consultdiag.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** D2 frame assembly and the live-frame (0x94) and fault-frame (0xC0) parsing rules. */
class DigitronicStagProtocolTest {
    private fun ByteArray.u16(at: Int, v: Int) { this[at] = (v shr 8).toByte(); this[at + 1] = v.toByte() }
    private fun ByteArray.u32(at: Int, v: Long) { for (i in 0..3) this[at + i] = (v shr (24 - 8 * i)).toByte() }
    /**
     * The last byte becomes the low eight bits of the unsigned sum of all bytes before it; for the
     * fault frame that is 0xD2+0x06+0xC0+0x04+0x01 = 413, stored as 157 (0x9D).
     */
    private fun ByteArray.withCrc() = apply { this[size - 1] = copyOf(size - 1).sumOf { it.toInt() and 0xFF }.toByte() }

    /** A 100-byte live answer: 1.37 bar gas, 0.45 bar MAP, reducer 60 °C, gas −40 °C, 2100 rpm, 14 V, petrol 4 ms, gas 5.2 ms. */
    private fun live(prefix: Int = 0xD2, edit: ByteArray.() -> Unit = {}): String {
        val f = ByteArray(100)
        f[0] = prefix.toByte(); f[3] = 96; f[4] = 0x94.toByte()
        // The assertions below read these raw numbers as follows: 137 and 45 give 1.37 and 0.45
        // bar, 14000 gives 14.0 V, and 0xFFD8 is the 16-bit form of −40.
        f.u16(8, 137); f.u16(10, 45); f.u16(12, 60); f.u16(14, 0xFFD8); f.u16(16, 2100); f.u16(18, 14000)
        // Injector times read as raw/200 ms: petrol 800 gives 4.0, 805 gives 4.025 for the sixth
        // injector, and gas 1040 gives 5.2.
        for (i in 0 until 6) { f.u32(26 + i * 4, 800L + i); f.u32(74 + i * 4, 1040) }
        f.edit()
        return bytesToHex(f.withCrc())
    }

    private val mask = DigitronicStagProtocol.MASK_POLL_HEX
    private val fault = bytesToHex(byteArrayOf(0xD2.toByte(), 0, 0, 6, 0xC0.toByte(), 4, 0, 1, 0, 0).withCrc())

    @Test
    fun assemblerJoinsFrameSplitAcrossChunks() {
        val a = DigitronicStagProtocol.D2FrameAssembler()
        // No frame is returned until the chunk that completes it arrives, so the assembler keeps
        // the partial bytes between calls.
        assertEquals(emptyList<String>(), a.feedHex(fault.take(11)))
        assertEquals(emptyList<String>(), a.feedHex(fault.substring(11, 20)))
        assertEquals(listOf(fault), a.feedHex(fault.substring(20)))
    }

    @Test
    fun assemblerSplitsJoinedFramesAndSkipsNoise() {
        val a = DigitronicStagProtocol.D2FrameAssembler()
        // The leading 01 02 and the FF between the two frames are skipped as noise.
        assertEquals(listOf(mask, fault), a.feedHex("01 02 $mask FF $fault"))
    }

    @Test
    fun assemblerDropsBadCrcAndResynchronises() {
        val a = DigitronicStagProtocol.D2FrameAssembler()
        // Only the checksum byte is replaced; after dropping this frame the assembler still finds
        // the next valid one.
        val bad = mask.dropLast(2) + "87"
        assertEquals(emptyList<String>(), a.feedHex(bad))
        assertEquals(listOf(mask), a.feedHex(mask))
    }

    @Test
    fun parseDecodesLiveFrame() {
        val r = DigitronicStagProtocol.parse(live())!!
        assertEquals(1.37, r.pressureBar!!, 1e-9)
        assertEquals(0.45, r.mapBar!!, 1e-9)
        assertEquals(60.0, r.reducerTempC!!, 0.0)
        assertEquals(-40.0, r.gasTempC!!, 0.0)
        assertEquals(2100, r.rpm)
        assertEquals(14.0, r.batteryV!!, 1e-9)
        assertEquals(4.0, r.petrolInjectorMs!!, 1e-9)
        assertEquals(4.025, r.petrolInjectorsMs[5], 1e-9)
        assertEquals(5.2, r.injectorMs!!, 1e-9)
        assertEquals(6, r.gasInjectorsMs.size)
    }

    @Test
    fun d8FrameReadsShiftedOffsets() {
        val r = DigitronicStagProtocol.parse(live(0xD8) {
            // On a 0xD8 frame, MAP is read from offset 6, gas temperature from 10, gas injector
            // time from 20 and the gas injector table from 50. Zeroing the table at 74 shows that
            // it is not used.
            u16(6, 80); u16(10, 25); u16(20, 350)
            for (i in 0 until 6) { u32(74 + i * 4, 0); u32(50 + i * 4, 600) }
        })!!
        assertEquals(0.80, r.mapBar!!, 1e-9)
        assertEquals(25.0, r.gasTempC!!, 0.0)
        assertEquals(3.5, r.injectorMs!!, 1e-9)
        assertEquals(3.0, r.gasInjectorsMs[0], 1e-9)
    }

    @Test
    fun parseRejectsWholeFrameOutsideItsRules() {
        val rejected = listOf(
            live { u16(10, 300) },                 // MAP above 2.5 bar
            live { u16(8, 700) },                  // gas pressure above 6 bar
            live { u16(14, 121) },                 // gas above 120 °C
            live { u16(12, 131) },                 // reducer above 130 °C
            live { this[4] = 0xC0.toByte() },      // not a live answer
            live(0xAC),                            // unknown prefix
            live().dropLast(2) + "00",             // bad CRC
            live().dropLast(3),                    // shorter than 100 bytes
        )
        rejected.forEach { assertNull(it, DigitronicStagProtocol.parse(it)) }
    }

    @Test
    fun parseDropsOnlyOutOfRangeSecondaryValues() {
        // Each out-of-range value sets only its own field to null: rpm 9500, 25000 mV, and a first
        // petrol injector of 7000, which is 35 ms.
        val r = DigitronicStagProtocol.parse(live { u16(16, 9500); u16(18, 25000); u32(26, 7000) })!!
        assertNull(r.rpm)
        assertNull(r.batteryV)
        assertNull(r.petrolInjectorMs)
        assertEquals(1.37, r.pressureBar!!, 1e-9)
    }

    @Test
    fun faultAnswerNamesSetFlags() {
        val set = DigitronicStagProtocol.parseErrorResponse(fault)!!
        assertTrue(set.hasErrors)
        assertEquals("04 00 01 00", set.activePayloadHex)
        assertTrue(set.summaryRu, set.summaryRu.contains("B0=0x04, B2=0x01"))
        val none = bytesToHex(byteArrayOf(0xD2.toByte(), 0, 0, 6, 0xC0.toByte(), 0, 0, 0, 0, 0).withCrc())
        val clear = DigitronicStagProtocol.parseErrorResponse(none)!!
        assertFalse(clear.hasErrors)
        assertEquals("Ошибок ГБО не обнаружено (0xC0: 00 00 00 00)", clear.summaryRu)
        assertNull(DigitronicStagProtocol.parseErrorResponse(mask))
    }
}
