/*
 * One SRS circuit's measured resistance, checked against a normal band.
 */
package com.velmevex.consultdiag.model

/**
 * statusOk is computed once from the inclusive band: 2.5 Ω gives true, 3.5 gives false. copy()
 * with only a new resistance keeps the old status.
 */
data class SrsCircuit(
    val id: String,
    val nameRu: String,
    val resistanceOhm: Double,
    val minNormalOhm: Double = 1.6,
    val maxNormalOhm: Double = 3.4,
    val statusOk: Boolean = (resistanceOhm in minNormalOhm..maxNormalOhm)
)
