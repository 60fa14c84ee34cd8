/*
 * Bundles before and after times, compared cells, both means and a verdict, each defaulting to
 * zero or empty.
 */
package com.velmevex.consultdiag.model

data class GasTuneComparison(
    val beforeAt: Long = 0,
    val afterAt: Long = 0,
    val cells: List<GasTuneComparisonCell> = emptyList(),
    val meanBefore: Double = 0.0,
    val meanAfter: Double = 0.0,
    val verdict: String = ""
)
