package com.velmevex.consultdiag.model

/**
 * Bit masks for the door status flags.
 */
object BcmDoorBits {
    /**
     * Each mask is one distinct bit, and 0x80 is not used here.
     */
    const val FRONT_LEFT = 0x01
    const val FRONT_RIGHT = 0x02
    const val REAR_LEFT = 0x04
    const val REAR_RIGHT = 0x08
    const val TRUNK = 0x10
    const val HOOD = 0x20
    const val CENTRAL_LOCK = 0x40
}
