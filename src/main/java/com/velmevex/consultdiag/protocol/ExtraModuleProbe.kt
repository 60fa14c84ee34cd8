package com.velmevex.consultdiag.protocol

/**
 * Дополнительный блок (приборка, IPDM…), ответивший при сканировании.
 */
data class ExtraModuleProbe(
    val nameRu: String,
    val txHex: String,
    val rxHex: String,
    /** Hex ответа на запрос сессии 10 C0; пусто, если блок ответил только на 21 01. */
    val sessionHex: String,
    /** Hex ответа 21 01; пусто, если ответа нет. */
    val raw2101Hex: String,
    /** Краткая расшифровка 21 01. */
    val summaryRu: String
)
