/*
 * One boolean per door, trunk, hood and central lock, all false by default.
 */
package com.velmevex.consultdiag.model

data class BcmDoorsState(
    val frontLeftOpen: Boolean = false,
    val frontRightOpen: Boolean = false,
    val rearLeftOpen: Boolean = false,
    val rearRightOpen: Boolean = false,
    val trunkOpen: Boolean = false,
    val hoodOpen: Boolean = false,
    val centralLocked: Boolean = false,
)
