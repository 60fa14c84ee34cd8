/*
 * Bit masks for light status flags; the eight values each take one bit, together filling 0xFF.
 */
package com.velmevex.consultdiag.model

object BcmLightBits {
    const val LOW_BEAM = 0x01
    const val HIGH_BEAM = 0x02
    const val FOG = 0x04
    const val HAZARD = 0x08
    const val TURN_LEFT = 0x10
    const val TURN_RIGHT = 0x20
    const val INTERIOR = 0x40
    const val REAR_DEFOGGER = 0x80
}
