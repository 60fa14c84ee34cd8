/*
 * Writes live diagnostic samples and marker lines as CSV rows into files under the app's external
 * "logs" directory, and starts a new file once the current one exceeds MAX_FILE_BYTES.
 * startRecording opens the first file and resets the counters. appendSample and appendMarker each
 * build one line and hand it to writeLine, which writes it, flushes it, counts it and may roll
 * over to a new file or reopen after repeated failures. listSessions and deleteSession work on the
 * stored files whether or not recording is active.
 */
package com.velmevex.consultdiag.data

import android.content.Context
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.protocol.GasEcuReading
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Запись живых данных и маркеров в CSV-логи с ротацией файлов по размеру.
 * Значения датчиков берутся по sensor_id, а не по позиции в списке.
 *
 * Строка данных включает газо-поля ECU (GAS_*). Колонки газа пустые при
 * gasReading=null.
 */
class CsvDataLogger(private val context: Context) {

    /**
     * Non-null exactly while recording, which is what isRecording reports; it becomes null on
     * stop, on a failed open, or after three consecutive write errors.
     */
    private var writer: BufferedWriter? = null
    private var currentFile: File? = null
    private var lastError: String? = null
    /**
     * Counts consecutive failed writes; any successful write resets it to 0.
     */
    private var recentErrors = 0
    /**
     * Counts every written line, markers included, across rotated files; it is reset only when
     * startRecording opens its first file successfully.
     */
    var sampleCount = 0
        private set
    /**
     * Holds the index for the next file name: 0 gives no suffix, and because openNewFile
     * increments it, the second file gets "_p2" and the third "_p3".
     */
    private var rotationIndex = 0

    fun getLastError(): String? = lastError
    fun isRecording(): Boolean = writer != null

    private fun logsDir(): File =
        File(context.getExternalFilesDir(null), "logs").apply { mkdirs() }

    companion object {
        // Колонки газовой системы (давление, МАП редуктора, темп, форсунки).
        // Имена и порядок должны совпадать с appendSample ниже.
        private const val HEADER =
            "timestamp,rpm,speed_kmh,ect_c,voltage_v,cvt_temp_c,cvt_pri_mpa,cvt_sec_mpa," +
            "cvt_step,misfire_total,map_bar,stft_b1,ltft_b1,stft_b2,ltft_b2,fuel_mode,event," +
            "gas_press_bar,gas_map_bar,gas_reducer_c,gas_temp_c,gas_rpm," +
            "gas_inj1_ms,gas_inj2_ms,gas_inj3_ms,gas_inj4_ms,gas_inj5_ms,gas_inj6_ms," +
            "petrol_inj1_ms,petrol_inj2_ms,petrol_inj3_ms,petrol_inj4_ms,petrol_inj5_ms,petrol_inj6_ms\n"
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes; the size is checked after each line, so a file can
         * end up to one line above this.
         */
        const val MAX_FILE_BYTES = 8L * 1024 * 1024
    }

    /**
     * Returns the new file name, or "" if opening failed; in that case lastError holds the reason
     * and the counters keep their old values.
     */
    fun startRecording(): String {
        stopRecording()
        rotationIndex = 0
        val f = openNewFile() ?: return ""
        sampleCount = 0; lastError = null; recentErrors = 0
        return f.name
    }

    private fun openNewFile(): File? {
        return try {
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val suffix = if (rotationIndex == 0) "" else "_p${rotationIndex + 1}"
            val f = File(logsDir(), "nissan_diag_$ts$suffix.csv")
            // The append flag is false, so an existing file of the same name is overwritten; the
            // header is flushed at once so even an empty session is a valid CSV.
            writer = BufferedWriter(FileWriter(f, false))
            writer?.write(HEADER); writer?.flush()
            currentFile = f
            rotationIndex++
            f
        } catch (e: Exception) {
            lastError = "Не удалось открыть файл лога: ${e.message}"
            writer = null; currentFile = null; null
        }
    }

    fun appendSample(
        sensors: List<SensorItem>, cvt: CvtData, misfire: MisfireData,
        batteryVoltage: Double, fuelMode: String = "UNKNOWN",
        gasReading: GasEcuReading? = null
    ): Boolean {
        // Returns false without writing when not recording.
        val w = writer ?: return false
        // For duplicate ids, associateBy keeps the last item.
        val byId = sensors.associateBy { it.id }
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // rpm and ect fall back to the misfire data and speed falls back to 0 when their sensor id
        // is absent.
        val rpm = byId["rpm"]?.value ?: misfire.engineRpm.toDouble()
        val speed = byId["speed"]?.value ?: 0.0
        val ect = byId["ect"]?.value ?: misfire.coolantTempC

        // Безопасное форматирование — null/не-число пишем ПУСТОЙ строкой.
        fun f(v: Double?, digits: Int = 2): String {
            if (v == null || v.isNaN() || v.isInfinite()) return ""
            return String.format(Locale.US, "%.${digits}f", v)
        }

        val sb = StringBuilder()
        // The trailing ",," ends fuel_mode, leaves the event column empty and starts
        // gas_press_bar; missing CVT temperature, MAP or trims print as "NaN" here, unlike the gas
        // fields written through f.
        sb.append(String.format(Locale.US,
            "%s,%.0f,%.0f,%.1f,%.2f,%.1f,%.2f,%.2f,%d,%d,%.2f,%.1f,%.1f,%.1f,%.1f,%s,,",
            ts, rpm, speed, ect, batteryVoltage,
            (cvt.fluidTempC ?: Double.NaN), cvt.primaryPressureMpa, cvt.secondaryPressureMpa,
            cvt.stepperMotorStep, misfire.totalCurrent,
            byId["map_bar"]?.value ?: Double.NaN,
            byId["stft_b1"]?.value ?: Double.NaN,
            byId["ltft_b1"]?.value ?: Double.NaN,
            byId["stft_b2"]?.value ?: Double.NaN,
            byId["ltft_b2"]?.value ?: Double.NaN,
            fuelMode
        ))
        // 5 газовых полей (пустые при gasReading=null)
        sb.append(f(gasReading?.pressureBar, 2)).append(',')
        sb.append(f(gasReading?.mapBar, 2)).append(',')
        sb.append(f(gasReading?.reducerTempC, 1)).append(',')
        sb.append(f(gasReading?.gasTempC, 1)).append(',')
        sb.append(gasReading?.rpm?.toString() ?: "").append(',')
        // Времена впрыска: 6 газовых + 6 бензиновых форсунок
        for (i in 0 until 6) {
            // getOrNull leaves empty cells when the list is null or shorter than six.
            sb.append(f(gasReading?.gasInjectorsMs?.getOrNull(i), 2)).append(',')
        }
        for (i in 0 until 6) {
            sb.append(f(gasReading?.petrolInjectorsMs?.getOrNull(i), 2))
            // No comma after the last petrol field, giving 34 fields that match HEADER.
            if (i < 5) sb.append(',')
        }
        sb.append('\n')
        return writeLine(w, sb.toString())
    }

    fun appendMarker(note: String): Boolean {
        val w = writer ?: return false
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // Текст маркера попадает в колонку event. Сохраняем безопасное
        // экранирование ведущих формул.
        val clean = note.replace('\n', ' ').replace(',', ';').take(120)
        val safeNote = if (clean.firstOrNull() in setOf('=', '+', '-', '@')) "'$clean" else clean
        // Sixteen commas after the timestamp put the text in column 17 (event); the remaining
        // columns are simply omitted.
        val line = "$ts${",".repeat(16)}MARKER: $safeNote\n"
        return writeLine(w, line)
    }

    private fun writeLine(w: BufferedWriter, line: String): Boolean {
        return try {
            // The flush after every line lets currentFile.length() reflect the real size for the
            // rollover check.
            w.write(line); w.flush(); sampleCount++; recentErrors = 0
            if ((currentFile?.length() ?: 0L) > MAX_FILE_BYTES) rollOver()
            true
        } catch (e: Exception) {
            recentErrors++
            lastError = "Ошибка записи CSV: ${e.message}"
            // On the third consecutive failure the writer is closed and a fresh file is opened; if
            // that open fails, writer stays null and recording stops.
            if (recentErrors >= 3) { try { w.close() } catch (_: Exception) {}; writer = null; openNewFile() }
            false
        }
    }

    private fun rollOver() {
        // Close errors are ignored so that rollover always proceeds to openNewFile.
        try { writer?.flush(); writer?.close() } catch (_: Exception) {}
        writer = null; openNewFile()
    }

    fun stopRecording() {
        try { writer?.flush(); writer?.close() } catch (_: Exception) {}
        writer = null; currentFile = null
    }

    fun listSessions(): List<LogSessionInfo> {
        // Unlike logsDir, this does not create the directory, so listing never creates it.
        val dir = File(context.getExternalFilesDir(null), "logs")
        if (!dir.exists()) return emptyList()
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        // listFiles returning null yields an empty list; newest files come first, with dates
        // formatted in the device locale.
        return dir.listFiles()?.filter { it.isFile && it.extension.equals("csv", true) }
            ?.sortedByDescending { it.lastModified() }
            ?.map { LogSessionInfo(it.name, it.absolutePath, it.length(), fmt.format(Date(it.lastModified()))) }
            ?: emptyList()
    }

    fun deleteSession(path: String): Boolean {
        return try {
            // canonicalFile resolves ".." segments and links before the parent comparison.
            val f = File(path).canonicalFile
            // Only a regular .csv file directly inside logs is deleted; otherwise lastError is set
            // and false returned.
            if (f.parentFile != logsDir().canonicalFile || !f.isFile ||
                f.extension.lowercase(Locale.US) != "csv") {
                lastError = "Удаление отклонено: файл вне каталога логов"; false
            } else f.delete()
        } catch (e: Exception) { lastError = "Не удалось удалить лог: ${e.message}"; false }
    }
}
