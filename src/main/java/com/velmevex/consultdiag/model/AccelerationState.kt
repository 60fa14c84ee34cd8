/*
 * Immutable acceleration-run state; the three timing results default to null, while the live
 * elapsed time starts at zero.
 */
package com.velmevex.consultdiag.model

data class AccelerationState(
    val isArmed: Boolean = false,
    val isRunning: Boolean = false,
    val currentSpeedKmh: Int = 0,
    val time0To60Sec: Double? = null,
    val time0To100Sec: Double? = null,
    val best0To100Sec: Double? = null,
    val elapsedLiveSec: Double = 0.0
)
