package com.velmevex.consultdiag.protocol

/**
 * One probe result: request/response hex plus the decoded support lists and DTCs.
 */
data class LevelizerSnapshot(
    val busLabel: String,
    val isKLine: Boolean,
    val txHex: String,
    /** Hex of the received response; empty if none. */
    val rxHex: String,
    /** True if a response was received. */
    val responded: Boolean,
    /** Raw 21 01 response bytes; empty when nothing was read. */
    val raw2101Bytes: ByteArray = byteArrayOf(),
    /** Hex form of [raw2101Bytes]. */
    val raw2101Hex: String = "",
    /** LIDs reported as supported for 0x21. */
    val supported21Lids: List<Int> = emptyList(),
    /** LIDs reported as supported for 0x30. */
    val supported30Lids: List<Int> = emptyList(),
    /** LIDs reported as supported for 0x31. */
    val supported31Lids: List<Int> = emptyList(),
    /** LIDs reported as supported for 0x3B. */
    val supported3BLids: List<Int> = emptyList(),
    /** DTC codes read from the module. */
    val dtcCodes: List<String> = emptyList(),
    /** Human-readable status of the probe. */
    val statusText: String = ""
)
