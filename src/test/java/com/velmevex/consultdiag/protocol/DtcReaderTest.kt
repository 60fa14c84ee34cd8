/*
 * Tests DtcReader.readReport and clear against DiagScriptedElm. DiagScriptedElm records each
 * command, answers AT commands with OK and everything else through a per-test lambda, and ends
 * every reply with the ELM prompt. A positive answer gives SUCCESS with decoded codes, a 7F
 * negative answer gives REJECTED with its NRC, and silence gives NO_RESPONSE. Clearing first reads
 * speed with 010D.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.DtcScanState
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.VehiclePresets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** An adapter that answers AT commands with OK and every other request through [reply]. */
internal class DiagScriptedElm(private val reply: (String) -> String) : ElmTransport {
    val sent = ArrayList<String>()
    override val name = "fake"
    override suspend fun connect() {}
    override suspend fun disconnect() {}
    override fun isConnected() = true
    override suspend fun sendCommand(command: String, timeoutMs: Long): String {
        sent += command
        return if (command.startsWith("AT")) "OK\r\n>" else reply(command) + "\r\n>"
    }
}

class DtcReaderTest {
    private val profile = VehiclePresets.teanaJ32Vq25

    private fun reader(t: DiagScriptedElm) = DtcReader(BusSession(t), t)

    @Test
    fun reportStatesFollowTheModuleReplies() = runBlocking {
        // Only mode 07 reports a code: 47 01 03 03, decoded as P0303. The 43 00 answer to other
        // requests adds none.
        val ecm = reader(DiagScriptedElm { if (it == "07") "7E8 04 47 01 03 03" else "7E8 02 43 00" }).readReport(profile, EcuModule.ECM)
        assertEquals(DtcScanState.SUCCESS, ecm.state)
        assertEquals(listOf("P0303"), ecm.codes.map { it.code })

        // The negative answer echoes the first two characters of each command as the refused
        // service, with NRC 0x22.
        val rejected = reader(DiagScriptedElm { "7E8 03 7F ${it.take(2)} 22" }).readReport(profile, EcuModule.ECM)
        assertEquals(DtcScanState.REJECTED, rejected.state)
        assertTrue(rejected.detail!!, rejected.detail!!.contains("NRC 0x22"))

        val silent = reader(DiagScriptedElm { "NO DATA" }).readReport(profile, EcuModule.ECM)
        assertEquals(DtcScanState.NO_RESPONSE, silent.state)

        // Other modules: refusals are skipped until a read command answers with its own SID.
        val cvt = reader(DiagScriptedElm { if (it == "1902AF") "7E9 05 59 02 FF 00 00" else "7E9 03 7F ${it.take(2)} 11" })
            .readReport(profile, EcuModule.CVT)
        assertEquals(DtcScanState.SUCCESS, cvt.state)
        assertEquals("Ответ получен командой 1902AF", cvt.detail)
        val cvtRejected = reader(DiagScriptedElm { "7E9 03 7F ${it.take(2)} 11" }).readReport(profile, EcuModule.CVT)
        assertEquals(DtcScanState.REJECTED, cvtRejected.state)

        // SRS on K-Line: a ResponsePending frame (7F 10 78) before the real answer is skipped.
        val kLine = DiagScriptedElm { if (it == "10C0") "83 F1 58 7F 10 78\r\n82 F1 58 50 C0" else "NO DATA" }
        // Setting srsKLineHeader sends the SRS read over K-Line. There, 10C0 first gets a 7F 10 78
        // pending answer and then 50 C0.
        val srs = DtcReader(BusSession(kLine).apply { srsKLineHeader = "8158F1" }, kLine).readReport(profile, EcuModule.SRS)
        assertEquals(DtcScanState.SUCCESS, srs.state)
    }

    @Test
    fun clearIsRefusedAboveFiveKmh() = runBlocking {
        val moving = DiagScriptedElm { if (it == "010D") "7E8 03 41 0D 06" else "7E8 01 44" }
        val refused = reader(moving).clear(profile, EcuModule.ECM)
        assertEquals("Сброс DTC ECM заблокировано: автомобиль движется (6 км/ч)", refused.exceptionOrNull()?.message)
        assertFalse(moving.sent.contains("04"))

        // 5 km/h is allowed while 6 is refused, so the limit is strictly above five.
        val standing = DiagScriptedElm { if (it == "010D") "7E8 03 41 0D 05" else "7E8 01 44" }
        assertTrue(reader(standing).clear(profile, EcuModule.ECM).isSuccess)
        assertTrue(standing.sent.contains("04"))
    }
}
