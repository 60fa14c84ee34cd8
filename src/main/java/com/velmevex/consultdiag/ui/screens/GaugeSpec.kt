package com.velmevex.consultdiag.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Bundles the values one gauge displays; private, so only this file builds them.
 */
private data class GaugeSpec(
    val title: String,
    val valueText: String,
    val unit: String,
    val progress: Float,
    val color: Color
)
