package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.analysis.ExtraModulesDecoder

/**
 * Подробное чтение дополнительного блока.
 */
data class ExtraModuleDetail(
    val nameRu: String,
    val txHex: String,
    val rxHex: String,
    /** Запросы, на которые блок ответил положительно: «21 01 → 61 01 …». */
    val candidateHits: List<String>,
    val raw2101Hex: String = "",
    /** Расшифровка 21 01 (ExtraModulesDecoder). */
    val summaryRu: String = "",
    /** Коды неисправностей блока. */
    val dtcCodes: List<String> = emptyList(),
    /** Тесты исполнительных механизмов; непустой только для IPDM. */
    val activeTests: List<ExtraModulesDecoder.IpdmCommand> = emptyList()
)
