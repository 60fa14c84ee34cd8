/*
 * Runs NissanConsultProtocol over a connected DemoSimulatorTransport. initialize reports the
 * adapter version, protocol, voltage and ECU link. Then readSensors, readCvtData and
 * readMisfireData are checked for the values the polling loop reads. Which sensor rows appear
 * depends on both the vehicle preset and the PollingFocus.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.VehiclePresets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** NissanConsultProtocol against the demo car: adapter init and the live reads the polling loop makes. */
class NissanConsultProtocolTest {
    private val teana = VehiclePresets.teanaJ32Vq25

    /**
     * connect is a suspend call, so the transport is connected inside runBlocking before the
     * protocol wraps it.
     */
    private fun connected() = runBlocking { NissanConsultProtocol(DemoSimulatorTransport().apply { connect() }) }

    @Test
    fun initializeReportsElmVersionProtocolVoltageAndEcu() = runBlocking {
        val init = connected().initialize(teana)
        assertEquals("ELM327 v1.5", init.elmVersion)
        assertEquals("ISO 15765-4 (CAN 11/500)", init.protocolDescription)
        // A 0.6 V tolerance lets the simulated battery voltage vary.
        assertEquals(13.8, init.batteryVoltage!!, 0.6)
        assertTrue(init.ecuConnected)
    }

    @Test
    fun readsEcmCvtAndMisfireData() = runBlocking {
        // The reads below run on a protocol that has already gone through initialize.
        val ncp = connected().apply { initialize(teana) }
        val dash = ncp.readSensors(teana, PollingFocus.DASHBOARD).associateBy { it.id }
        for (id in listOf("rpm", "speed", "ect", "iat", "load", "tps", "map_bar", "maf", "ign_adv", "stft_b1", "ltft_b1", "cvt_temp", "cvt_pri")) {
            assertNotNull("no $id in $dash", dash[id]?.value)
        }
        assertTrue(dash.getValue("rpm").value!! in 500.0..7000.0)
        assertTrue(dash.getValue("cvt_temp").isNissanConsult)
        // CVT rows only where the screen shows them; a non-Nissan car gets no Consult rows.
        assertTrue(ncp.readSensors(teana, PollingFocus.ACCELERATION).none { it.id.startsWith("cvt_") })
        assertTrue(ncp.readSensors(VehiclePresets.obd2Universal, PollingFocus.ALL_SENSORS).none { it.isNissanConsult })

        val cvt = ncp.readCvtData(teana, SpeedSource.CVT)
        assertTrue(cvt.isResponding)
        assertTrue(cvt.fluidTempC!! in 20.0..120.0)
        assertTrue(cvt.primaryPressureMpa > 0.0 && cvt.engineRpm > 0)
        assertEquals(0xA6B8, cvt.deteriorationCounter)

        val misfires = ncp.readMisfireData(teana)
        assertTrue(misfires.isResponding)
        assertEquals(6, misfires.cylinderCount)
        assertEquals(2, misfires.maxCylinderIndex)
        assertTrue(misfires.misfireDtcs.any { it.code == "P0303" })
    }
}
