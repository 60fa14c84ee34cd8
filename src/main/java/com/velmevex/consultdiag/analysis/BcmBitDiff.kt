/*
 * Compares two hex dumps byte by byte and reports which bits changed. parseHexBytes turns free
 * text into byte values. diffHexFrames parses both frames, XORs bytes at the same index, and
 * records each differing position with its old value, new value and flipped bit numbers.
 */
package com.velmevex.consultdiag.analysis

/**
 * Сравнение слепков BCM по байтам и битам.
 */
object BcmBitDiff {
    data class BitDiffEntry(
        val byteIndex: Int,
        val beforeByte: Int,
        val afterByte: Int,
        val changedBits: List<Int>,
    )

    fun parseHexBytes(rawHex: String): List<Int> {
        val clean = rawHex.trim().replace("\r", " ").replace("\n", " ")
        val tokens = clean.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = mutableListOf<Int>()
        for (tok in tokens) {
            when {
                // A two-character token is one byte, and a longer even-length token is split into
                // pairs, so "A0FF" gives 0xA0 and 0xFF. Tokens of length 1 or 3, odd-length tokens
                // and tokens with any non-hex character are skipped.
                tok.length == 2 && tok.all { it.isHexChar() } -> out.add(tok.toInt(16))
                tok.length > 3 && tok.length % 2 == 0 && tok.all { it.isHexChar() } ->
                    for (i in tok.indices step 2) {
                        out.add(tok.substring(i, i + 2).toInt(16))
                    }
            }
        }
        return out
    }

    fun diffHexFrames(beforeHex: String, afterHex: String): List<BitDiffEntry> {
        val before = parseHexBytes(beforeHex)
        val after = parseHexBytes(afterHex)
        // Bytes beyond the shorter frame are not compared.
        val len = minOf(before.size, after.size)
        val diffs = mutableListOf<BitDiffEntry>()
        for (i in 0 until len) {
            val a = before[i] and 0xFF
            val b = after[i] and 0xFF
            val x = a xor b
            if (x != 0) {
                // Bit 0 is the least significant bit: 0x05 against 0x04 gives x = 1 and the list
                // [0].
                val bits = (0..7).filter { ((x shr it) and 1) != 0 }
                diffs.add(BitDiffEntry(i, a, b, bits))
            }
        }
        return diffs
    }

    private fun Char.isHexChar(): Boolean = this in '0'..'9' || this in 'A'..'F' || this in 'a'..'f'
}
