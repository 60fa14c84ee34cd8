package com.velmevex.consultdiag.model

/** Результат сканирования кодов по одному модулю. */
data class DtcModuleScan(
    val state: DtcScanState,
    val codes: List<DtcCode> = emptyList(),
    val detail: String? = null
) {
    /**
     * codes defaults to empty, so an empty list means nothing unless isSuccess.
     */
    val isSuccess: Boolean get() = state == DtcScanState.SUCCESS
}
