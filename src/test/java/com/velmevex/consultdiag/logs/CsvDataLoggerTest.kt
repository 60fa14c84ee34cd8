/*
 * Records CSV sessions with CsvDataLogger under Robolectric and reads them back from the logs
 * folder of the app's external files directory. startRecording must come first, because while
 * nothing records, appends return false and sampleCount stays 0. stopRecording runs before any
 * file is read, and rows are checked by zipping the header names with the row's values.
 */
package com.velmevex.consultdiag.logs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.data.CsvDataLogger
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.protocol.GasEcuReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CsvDataLoggerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logger = CsvDataLogger(app)
    private val logs = File(app.getExternalFilesDir(null), "logs")

    /**
     * Only id, passed twice, and value vary. The logger picks columns by that id, so speed fills
     * speed_kmh.
     */
    private fun sensor(id: String, value: Double) = SensorItem(id, id, false, EcuModule.ECM, "", value, "", "", 0.0, 1.0)

    @Test
    fun samplesAndMarkersFillTheHeaderColumnsAndRpmFallsBackToTheMisfireRead() {
        val name = logger.startRecording()
        // startRecording returns a bare name, not a path: the prefix, then groups of eight, six
        // and three digits, then .csv.
        assertTrue(name, Regex("nissan_diag_\\d{8}_\\d{6}_\\d{3}\\.csv").matches(name))
        assertTrue(logger.appendSample(
            listOf(sensor("speed", 42.0), sensor("ect", 88.0), sensor("ltft_b1", 2.3)),
            CvtData(primaryPressureMpa = 1.25, stepperMotorStep = 97), MisfireData(engineRpm = 812, totalCurrent = 3),
            13.8, "GAS", GasEcuReading(pressureBar = 1.2, rpm = 810, gasInjectorsMs = listOf(3.1, 3.2)),
        ))
        // The marker comes back as '=1;2 x. A leading = gains an apostrophe, the comma turns into
        // a semicolon and the newline into a space, so the row keeps the header's column count.
        assertTrue(logger.appendMarker("=1,2\nx"))
        logger.stopRecording()

        val lines = File(logs, name).readLines()
        val header = lines[0].split(',')
        val row = header.zip(lines[1].split(',')).toMap()
        assertEquals(header.size, lines[1].split(',').size)
        // rpm is 812 from MisfireData because no rpm sensor was given, and the gas reading's 810
        // goes only to gas_rpm. Missing numbers print NaN, but missing gas values stay empty. Gas
        // values take two decimals, and gas_inj2_ms is the list's second item, so gas_inj3_ms is
        // empty for a two-item list.
        assertEquals(mapOf("rpm" to "812", "speed_kmh" to "42", "ect_c" to "88.0", "cvt_temp_c" to "NaN", "cvt_pri_mpa" to "1.25",
            "cvt_step" to "97", "misfire_total" to "3", "ltft_b1" to "2.3", "stft_b1" to "NaN", "fuel_mode" to "GAS", "event" to "",
            "gas_press_bar" to "1.20", "gas_map_bar" to "", "gas_rpm" to "810", "gas_inj2_ms" to "3.20", "gas_inj3_ms" to ""),
            row.filterKeys { it in setOf("rpm", "speed_kmh", "ect_c", "cvt_temp_c", "cvt_pri_mpa", "cvt_step", "misfire_total", "ltft_b1",
                "stft_b1", "fuel_mode", "event", "gas_press_bar", "gas_map_bar", "gas_rpm", "gas_inj2_ms", "gas_inj3_ms") })
        assertEquals("MARKER: '=1;2 x", lines[2].split(',')[header.indexOf("event")])
        // A marker counts as a line, so one sample and one marker make 2.
        assertEquals(2, logger.sampleCount)
    }

    @Test
    fun aFileAboveTheSizeLimitRollsOverToAPartTwoFileAndTheCountGoesOn() {
        val first = logger.startRecording()
        val note = "x".repeat(120)
        var lines = 0
        while (logs.list()!!.size < 2) { logger.appendMarker(note); lines++ }
        logger.stopRecording()
        val second = logs.listFiles()!!.single { it.name != first }
        assertTrue(second.name, second.name.endsWith("_p2.csv"))
        // The first part ends above the limit, so the size check follows the write that crosses
        // it. Counting then runs on into the _p2 part.
        assertTrue(File(logs, first).length() > CsvDataLogger.MAX_FILE_BYTES)
        assertTrue(second.readText().startsWith("timestamp,rpm,"))
        assertEquals(lines, logger.sampleCount)
    }

    @Test
    fun stoppingWhenNothingRecordsChangesNothingAndOnlyLogsAreDeleted() {
        logger.stopRecording()
        assertFalse(logger.isRecording())
        assertFalse(logger.appendSample(emptyList(), CvtData(), MisfireData(), 12.0))
        assertFalse(logger.appendMarker("m"))
        assertEquals(0, logger.sampleCount)
        assertTrue(logger.listSessions().isEmpty())

        val name = logger.startRecording()
        logger.stopRecording()
        val outside = File(app.getExternalFilesDir(null), "other.csv").apply { writeText("a") }
        // The ../ path resolves outside logs, so nothing is deleted and getLastError holds the
        // refusal.
        assertFalse(logger.deleteSession(File(logs, "../other.csv").path))
        assertTrue(outside.exists())
        assertEquals("Удаление отклонено: файл вне каталога логов", logger.getLastError())
        assertEquals(listOf(name), logger.listSessions().map { it.fileName })
        assertTrue(logger.deleteSession(File(logs, name).path))
        assertTrue(logger.listSessions().isEmpty())
    }
}
