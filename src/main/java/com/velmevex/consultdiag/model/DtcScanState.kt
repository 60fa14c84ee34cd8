package com.velmevex.consultdiag.model

/** Итог сканирования ошибок по одному модулю. */
enum class DtcScanState {
    /**
     * Only SUCCESS makes DtcModuleScan.isSuccess true; the other three are failures.
     */
    SUCCESS,
    NO_RESPONSE,
    REJECTED,
    ERROR
}
