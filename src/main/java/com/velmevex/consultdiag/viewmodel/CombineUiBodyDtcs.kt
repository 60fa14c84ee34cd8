package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.FreezeFrameData

/**
 * Arguments go into UiBodyDtcs by position, so data, list, scanning, freeze, ids must match its
 * parameter order.
 */
internal fun combineUiBodyDtcs(
    data: BcmData,
    list: List<DtcCode>,
    scanning: Boolean,
    freeze: FreezeFrameData,
    ids: EcuIdInfo,
): UiBodyDtcs = UiBodyDtcs(data, list, scanning, freeze, ids)
