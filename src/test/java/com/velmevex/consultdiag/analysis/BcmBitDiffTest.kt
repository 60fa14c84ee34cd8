/*
 * Checks BcmBitDiff. diffHexFrames must report each differing byte with its old value, new value
 * and changed bit numbers, lowest first, over the length both frames share. parseHexBytes must
 * keep two-digit pairs and even runs of hex digits and drop odd or non-hex tokens.
 */
package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.analysis.BcmBitDiff.BitDiffEntry
import org.junit.Assert.assertEquals
import org.junit.Test

class BcmBitDiffTest {
    @Test
    fun listsChangedBytesWithLowBitFirstOverCommonPrefix() {
        // Byte 4 goes from 0x01 to 0x82. The XOR is 0x83, so bits 0, 1 and 7 changed. The trailing
        // FF has no counterpart and is ignored.
        assertEquals(
            listOf(BitDiffEntry(3, 0x00, 0x08, listOf(3)), BitDiffEntry(4, 0x01, 0x82, listOf(0, 1, 7))),
            BcmBitDiff.diffHexFrames("61 01 00 00 01 01", "61 01 00 08 82 01 FF")
        )
        // A difference in spacing alone gives no entries.
        assertEquals(emptyList<BitDiffEntry>(), BcmBitDiff.diffHexFrames("61 01 40", "610140"))
    }

    @Test
    fun parsesPairsAndEvenRunsAndDropsOtherTokens() {
        // 0a1b splits into two bytes and fF is accepted in mixed case. ABC, whose length is odd,
        // G1, which is not hex, and the lone 1 are dropped.
        assertEquals(listOf(0x61, 0x01, 0x0A, 0x1B, 0xFF), BcmBitDiff.parseHexBytes(" 61\r\n01 0a1b ABC G1 1 fF "))
    }
}
