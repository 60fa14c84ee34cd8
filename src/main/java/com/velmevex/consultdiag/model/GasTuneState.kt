package com.velmevex.consultdiag.model

/** Снимок состояния GBO-тюнера. [secondsLeft]==0 и phase==IDLE — до старта. */
data class GasTuneState(
    val phase: GasTunePhase = GasTunePhase.IDLE,
    val secondsLeft: Int = 0,
    val progress: Float = 0f,
    val cells: List<GasTuneCell> = emptyList(),
    val verdict: String = "",
    val severity: Int = 0,
    val petrolSamples: Int = 0,
    val gasSamples: Int = 0,
    /** Время завершения; 0 — не задано. */
    val finishedAtMs: Long = 0L,
)
