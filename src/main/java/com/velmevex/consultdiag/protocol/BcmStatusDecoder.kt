package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.BcmDoorsState
import com.velmevex.consultdiag.model.BcmLightsState

object BcmStatusDecoder {
    private const val EXPECTED_LENGTH = 6

    fun decode(raw: ByteArray): BcmStatusSnapshot {
        // Kotlin bytes are signed, so masking gives 0..255, and a byte such as 0xE1 compares as
        // 225 rather than -31.
        val b = raw.map { it.toInt() and 0xFF }
        // Needs exactly six bytes starting 0x61 0x01. The length is checked first, so indexes 2 to
        // 5 always exist once it passes.
        val trusted = b.size == EXPECTED_LENGTH && b[0] == 0x61 && b[1] == 0x01
        if (!trusted) {
            return BcmStatusSnapshot(trusted = false)
        }

        return BcmStatusSnapshot(
            trusted = true,
            doors = BcmDoorsState(
                frontLeft = b[2] and 0x01 != 0,
                frontRight = b[2] and 0x02 != 0,
                rearLeft = b[2] and 0x04 != 0,
                rearRight = b[2] and 0x08 != 0,
                trunk = b[2] and 0x10 != 0,
                hood = b[2] and 0x20 != 0,
                fuelFlap = b[2] and 0x40 != 0
            ),
            lights = BcmLightsState(
                headLights = b[3] and 0x01 != 0,
                parkingLights = b[3] and 0x02 != 0,
                dippedBeams = b[3] and 0x04 != 0,
                brakeLights = b[3] and 0x10 != 0,
                leftTurnSignal = b[3] and 0x20 != 0,
                rightTurnSignal = b[3] and 0x08 != 0,
                frontFogLamps = b[3] and 0x40 != 0,
                rearFogLamps = b[3] and 0x80 != 0,
                lightHeightPatternLabel = "—"
            ),
            ignitionState = when (b[4]) {
                // Every value above 2 is treated as engine running.
                0 -> "OFF"
                1 -> "ACC"
                2 -> "IGN ON"
                else -> "ON (Двигатель запущен)"
            },
            keyFobDetected = b[5] != 0
        )
    }
}
