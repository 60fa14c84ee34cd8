package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SrsData

// ── Диагностика: живые параметры + специализированные модули ───

/** Живые параметры и специализированные модули (CVT/Misfire/ABS/SRS). */
internal data class UiLiveModules(
    val sensors: List<SensorItem>,
    val cvt: CvtData,
    val misfire: MisfireData,
    val abs: AbsData,
    val srs: SrsData,
)
