/*
 * Checks BcmStatusDecoder.decode on raw answers. A six-byte frame starting 0x61 0x01 comes back
 * trusted, with its door, light, ignition and key-fob states. Frames with another length or header
 * come back untrusted, with default door and light states.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.BcmDoorsState
import com.velmevex.consultdiag.model.BcmLightsState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BcmStatusDecoderTest {
    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun trustedFrameDecodesDoorLightBitsIgnitionAndKey() {
        val s = BcmStatusDecoder.decode(frame(0x61, 0x01, 0x51, 0x88, 0x01, 0x00))
        assertTrue(s.trusted)
        assertEquals(BcmDoorsState(frontLeftOpen = true, trunkOpen = true, centralLocked = true), s.doors)
        assertEquals(BcmLightsState(hazard = true, rearDefogger = true), s.lights)
        assertEquals("ACC", s.ignitionState)
        assertFalse(s.keyFobDetected)
        assertEquals("ON (Двигатель запущен)", BcmStatusDecoder.decode(frame(0x61, 0x01, 0, 0, 0xE1, 1)).ignitionState)
    }

    @Test
    fun wrongLengthOrHeaderIsUntrustedWithDefaults() {
        // The rejected cases are five bytes, seven bytes, a second byte of 0x02 instead of 0x01,
        // and a 0x7F negative answer.
        for (raw in listOf(frame(0x61, 0x01, 0xFF, 0xFF, 0x02), frame(0x61, 0x01, 0xFF, 0xFF, 0x02, 0x01, 0x00), frame(0x61, 0x02, 0xFF, 0xFF, 0x02, 0x01), frame(0x7F, 0x21, 0x12, 0, 0, 0))) {
            val s = BcmStatusDecoder.decode(raw)
            assertFalse(s.trusted)
            assertEquals(BcmDoorsState(), s.doors)
            assertEquals(BcmLightsState(), s.lights)
        }
    }
}
