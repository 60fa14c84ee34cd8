/*
 * Pairs petrol and gas trims and sample counts for one rpm and load band cell.
 */
package com.velmevex.consultdiag.model

/* -----------------------------------------------------------------------------
 * AUTO-TUNE MAP
 * --------------------------------------------------------------------------- */
data class GasTuneCell(
    val rpmBand: Int,
    val loadBand: Int,
    val petrolLtft: Double,
    val gasLtft: Double,
    val petrolSamples: Int,
    val gasSamples: Int
) {
    /**
     * Gas minus petrol: gas 4.5 and petrol 2.0 give 2.5.
     */
    val delta: Double get() = gasLtft - petrolLtft
}
