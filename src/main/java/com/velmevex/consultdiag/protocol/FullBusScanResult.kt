package com.velmevex.consultdiag.protocol

/**
 * Итог сканирования всей шины: найденные блоки и журнал опроса.
 */
data class FullBusScanResult(
    val modules: List<DiscoveredBusModule>,
    val logText: String
)
