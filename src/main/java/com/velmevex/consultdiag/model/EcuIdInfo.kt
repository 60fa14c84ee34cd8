/*
 * Groups identification values; each text field defaults to a dash and detectedModules defaults to
 * empty, so unfilled data shows placeholders.
 */
package com.velmevex.consultdiag.model

data class EcuIdInfo(
    val vin: String = "—",
    val calibrationId: String = "—",
    val elmVersion: String = "—",
    val activeProtocol: String = "—",
    val detectedModules: Map<EcuModule, Boolean> = emptyMap()
)
