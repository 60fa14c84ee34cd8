package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.FreezeFrameData

// ── Диагностика: состояние кузова + ошибки + Freeze Frame + ID ─

/** Состояние кузова, ошибки, freeze frame и идентификаторы ECU. */
internal data class UiBodyDtcs(
    val bcm: BcmData,
    val dtcs: List<DtcCode>,
    val scanning: Boolean,
    val freeze: FreezeFrameData,
    val ids: EcuIdInfo,
)
