/*
 * Holds ready-formatted text readings, a lean-warning flag, a recording flag and an update time;
 * text defaults to a dash.
 */
package com.velmevex.consultdiag.service

data class HudSnapshot(
    val cvtTempText: String = "—",
    val priPressText: String = "—",
    val trimText: String = "—",
    val gasText: String = "—",
    val speedText: String = "—",
    val leanWarning: Boolean = false,
    val isRecording: Boolean = false,
    val updatedAtMs: Long = 0L
)
