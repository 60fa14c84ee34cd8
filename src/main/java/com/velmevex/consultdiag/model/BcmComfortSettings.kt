/*
 * Holds the body-control comfort options as an immutable value with defaults for every field, so a
 * no-argument instance gives the default set and changes go through copy().
 */
package com.velmevex.consultdiag.model

data class BcmComfortSettings(
    val autoDoorLockBySpeed: Boolean = true,
    val autoDoorUnlockMode: Int = 2,
    val selectiveUnlock: Boolean = false,
    val headlampAutoOffSec: Int = 45,
    val autoLightSensitivity: Int = 0,
    val oneTouchTurnSignal: Boolean = true,
    val interiorLampDelaySec: Int = 15,
    val answerBackMode: Int = 1,
    val autoHeadlampWasher: Boolean = true,
    val autoMirrorFold: Boolean = true,
    val speedSensitiveWipers: Boolean = true,
    val easyAccessSeatSlide: Boolean = true
)
