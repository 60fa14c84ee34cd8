package com.velmevex.consultdiag.ui.screens

/**
 * Private top-level class, so it is visible only inside this file.
 */
private data class ReplayInfo(
    val columns: List<String>,
    val rows: Int,
    val stepSec: Double,
    val markers: List<Pair<Int, String>>
)
