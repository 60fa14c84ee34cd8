/*
 * Checks four parts of LevelizerAnalyzer. It tests which CAN ids are barred from initialise and
 * which work-support commands are well formed. It tests how a reply is split into byte channels
 * ranked against a baseline. It also tests how an init reply maps to success or to a failure with
 * a hint.
 */
package com.velmevex.consultdiag.analysis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelizerAnalyzerTest {
    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun initializeIsBlockedOnlyForCriticalCanModules() {
        // Ids are trimmed and matched in any case. A 0x prefix is not removed, so 0x7E0 is not
        // blocked, and true as the second argument lifts the block.
        assertTrue(LevelizerAnalyzer.isBlockedFromInitialize(" 7e0 ", false))
        assertTrue(LevelizerAnalyzer.isBlockedFromInitialize("745", false))
        assertFalse(LevelizerAnalyzer.isBlockedFromInitialize("0x7E0", false))
        assertFalse(LevelizerAnalyzer.isBlockedFromInitialize("748", false))
        assertFalse(LevelizerAnalyzer.isBlockedFromInitialize("7E0", true))
    }

    @Test
    fun workSupportCommandNeedsTwoToSixBytesOfAllowedService() {
        // Valid commands are 2 to 6 whole hex bytes, spaces allowed, starting with 31, 3B or 2F.
        // Odd digit counts, over-long input, non-hex digits and other services such as 21 or 14
        // are refused.
        for (ok in listOf("3101", "31 01 00", "3b10aabbccdd", "2F0101")) assertTrue(ok, LevelizerAnalyzer.isValidWorkSupportCommand(ok))
        for (bad in listOf("31", "310", "3101000000000", "31G1", "2101", "1401")) assertFalse(bad, LevelizerAnalyzer.isValidWorkSupportCommand(bad))
    }

    @Test
    fun channelsSkipHeaderAndRankByChangeFromBaseline() {
        // The two-byte header is skipped, so frame indexes 2, 3 and 4 become byteIndex 0, 1 and 2.
        // Index 3 moved by 2 from 0x80 to 0x82 and ranks first. Index 2 is unchanged. Index 4 has
        // no baseline, so its delta is null and it ranks last.
        val ch = LevelizerAnalyzer.analyzeFrame(frame(0x61, 0x01, 0x7C, 0x82, 0x10), frame(0x61, 0x01, 0x7C, 0x80))
        assertEquals(listOf(1, 0, 2), ch.map { it.byteIndex })
        assertEquals(listOf(3, 2, 4), ch.map { it.payloadIndex })
        assertEquals(listOf(2, 0, null), ch.map { it.deltaFromBase })
        assertEquals(listOf(true, false, false), ch.map { it.changed })
        // The 5 V scale maps 0–255 onto 0–5, so 0x82 gives 5 × 130 / 255.
        assertEquals(5.0 * 0x82 / 255, ch[0].voltScaled5V, 1e-9)
        // A 62 F1 90 reply has a three-byte header, so only its fourth byte is a channel. A 7F
        // reply gives no channels at all.
        assertEquals(listOf(3), LevelizerAnalyzer.analyzeFrame(frame(0x62, 0xF1, 0x90, 0xAA)).map { it.payloadIndex })
        assertTrue(LevelizerAnalyzer.analyzeFrame(frame(0x7F, 0x21, 0x12)).isEmpty())
    }

    @Test
    fun initResponseFailsOnSilenceOrRefusalWithHint() {
        // An empty reply must fail naming NO DATA, and a 7F 31 refusal must fail naming INITIALIZE
        // NOT DONE. A 71 01 positive reply succeeds.
        assertTrue(LevelizerAnalyzer.interpretInitResponse(ByteArray(0)).exceptionOrNull()!!.message!!.contains("NO DATA"))
        assertTrue(LevelizerAnalyzer.interpretInitResponse(frame(0x7F, 0x31, 0x22)).exceptionOrNull()!!.message!!.contains("INITIALIZE NOT DONE"))
        assertTrue(LevelizerAnalyzer.interpretInitResponse(frame(0x71, 0x01, 0x00)).getOrThrow().startsWith("INITIALIZE COMPLETE"))
    }
}
