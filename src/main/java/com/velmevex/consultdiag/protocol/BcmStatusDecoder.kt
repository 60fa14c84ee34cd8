/*
 * Turns a raw body-module status reply into a BcmStatusSnapshot. The reply is checked by its
 * length and two leading bytes, then bytes 2 to 5 are read as door bits, light bits, an ignition
 * code and a key-fob flag.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.BcmDoorsState
import com.velmevex.consultdiag.model.BcmLightsState

object BcmStatusDecoder {
    private const val EXPECTED_LENGTH = 6

    fun decode(raw: ByteArray): BcmStatusSnapshot {
        // Masking turns signed bytes into 0..255 ints (byte -1 becomes 255), so the bit tests and
        // the ignition code compare as unsigned values.
        val b = raw.map { it.toInt() and 0xFF }
        val trusted = b.size == EXPECTED_LENGTH && b[0] == 0x61 && b[1] == 0x01
        if (!trusted) {
            // On a rejected reply, every field except trusted keeps its snapshot default.
            return BcmStatusSnapshot(trusted = false)
        }

        return BcmStatusSnapshot(
            trusted = true,
            doors = BcmDoorsState(
                frontLeftOpen = b[2] and 0x01 != 0,
                frontRightOpen = b[2] and 0x02 != 0,
                rearLeftOpen = b[2] and 0x04 != 0,
                rearRightOpen = b[2] and 0x08 != 0,
                trunkOpen = b[2] and 0x10 != 0,
                hoodOpen = b[2] and 0x20 != 0,
                centralLocked = b[2] and 0x40 != 0
            ),
            lights = BcmLightsState(
                lowBeam = b[3] and 0x01 != 0,
                highBeam = b[3] and 0x02 != 0,
                fogLights = b[3] and 0x04 != 0,
                hazard = b[3] and 0x08 != 0,
                turnLeft = b[3] and 0x10 != 0,
                turnRight = b[3] and 0x20 != 0,
                interiorLight = b[3] and 0x40 != 0,
                rearDefogger = b[3] and 0x80 != 0
            ),
            ignitionState = when (b[4]) {
                0 -> "OFF"
                1 -> "ACC"
                2 -> "IGN ON"
                else -> "ON (Двигатель запущен)"
            },
            keyFobDetected = b[5] != 0
        )
    }
}
