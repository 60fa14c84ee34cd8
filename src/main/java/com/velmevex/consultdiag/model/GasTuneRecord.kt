package com.velmevex.consultdiag.model

/**
 * Итог одного прогона GBO-тюнера: число ячеек, средняя дельта,
 * серьёзность и вердикт, без самих ячеек и сырых сэмплов.
 */
data class GasTuneRecord(
    val timestamp: Long = 0L,
    val cells: Int = 0,
    val meanDelta: Double = 0.0,
    val severity: Int = 0,
    val verdict: String = "",
)
