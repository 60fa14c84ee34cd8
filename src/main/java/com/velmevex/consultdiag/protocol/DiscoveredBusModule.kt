package com.velmevex.consultdiag.protocol

/**
 * Модуль, обнаруженный на диагностической шине (CAN или K-Line).
 */
data class DiscoveredBusModule(
    val nameRu: String,
    val busLabel: String,
    val isKLine: Boolean,
    val txHex: String,
    val rxHex: String,
    val sessionHex: String,
    val supported21Lids: List<Int> = emptyList(),
    val supported30Lids: List<Int> = emptyList(),
    val supported31Lids: List<Int> = emptyList(),
    val supported3BLids: List<Int> = emptyList(),
    val supportedUds22Dids: List<Int> = emptyList(),
    val dtcCodes: List<String> = emptyList(),
    val raw2101Hex: String = ""
)
