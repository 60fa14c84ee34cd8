package com.velmevex.consultdiag.model

/**
 * Сохранённый снимок ячеек GBO-тюнера.
 */
data class GasTuneSnapshot(
    val id: Long = 0L,
    val savedAt: Long = 0L,
    val cells: List<GasTuneCell> = emptyList(),
)
