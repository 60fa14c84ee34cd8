package com.velmevex.consultdiag.ui.screens

/**
 * Columns, data-row count, seconds per row and MARKER rows of one replayed log.
 */
internal data class ReplayInfo(
    val columns: List<String>,
    val rows: Int,
    val stepSec: Double,
    val markers: List<Pair<Int, String>>
)
