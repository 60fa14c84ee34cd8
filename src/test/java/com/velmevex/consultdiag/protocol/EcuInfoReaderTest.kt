/*
 * Checks readFreezeFrame against scripted Mode 02 replies for frame 0; PIDs missing from the map
 * answer NO DATA.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.VehiclePresets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class EcuInfoReaderTest {
    @Test
    fun freezeFrameDecodesFrameZero() = runBlocking {
        // Mode 02 replies carry PID and frame number before the data: 42 <PID> 00 <data>.
        val frame = mapOf("020200" to "01 33", "020C00" to "1A F8", "020D00" to "2A", "020500" to "5A",
            "020400" to "80", "020600" to "A0", "020700" to "00", "020F00" to "44")
        // The length byte is 3 plus the data byte count, counted from the space-separated hex as
        // (length+1)/3; "1A F8" gives 2 bytes, so 05.
        val t = DiagScriptedElm { cmd -> frame[cmd]?.let { "7E8 %02X 42 ${cmd.substring(2, 4)} 00 $it".format(3 + (it.length + 1) / 3) } ?: "NO DATA" }
        val ff = EcuInfoReader(BusSession(t), t).readFreezeFrame(VehiclePresets.teanaJ32Vq25)
        assertEquals("P0133", ff.dtcCode)
        // 0x1AF8 is 6904, and 6904/4 = 1726 rpm.
        assertEquals(1726, ff.engineRpm)
        assertEquals(42, ff.speedKmh)
        assertEquals(50.0, ff.coolantTempC, 0.01)
        assertEquals(50.2, ff.calculatedLoadPercent, 0.1)
        assertEquals(25.0, ff.stftBank1Percent, 0.01)
        assertEquals(-100.0, ff.ltftBank1Percent, 0.01)
        assertEquals(28.0, ff.intakeTempC, 0.01)
    }
}
