package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SrsData

/**
 * Arguments go into UiLiveModules by position, so its parameters must stay in this order.
 */
internal fun combineUiLiveModules(
    sensors: List<SensorItem>,
    cvt: CvtData,
    misfire: MisfireData,
    abs: AbsData,
    srs: SrsData,
): UiLiveModules = UiLiveModules(sensors, cvt, misfire, abs, srs)
