/*
 * Bundles a primary series, two overlay series and an error message, each nullable.
 */
package com.velmevex.consultdiag.ui.screens

import com.velmevex.consultdiag.model.LogSeries

internal data class LoadedSeries(
    val primary: LogSeries?,
    val overlayA: LogSeries?,
    val overlayB: LogSeries?,
    val error: String?
)
