/*
 * Builds crash report text and report file names from data the caller supplies, and picks which
 * old reports to remove during rotation. Both fileName and format render the timestamp in UTC with
 * the US locale, so the time in a file name matches the time in the report body. filesToDelete
 * relies on the fixed-width name pattern sorting in time order.
 */
package com.velmevex.consultdiag.analysis

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Форматирование отчётов о сбое приложения. Сюда передают уже готовые данные
 * (время, имя потока, исключение, сведения об устройстве).
 *
 * Имена файлов: crash-<yyyy-MM-dd_HH-mm-ss>.txt (по времени UTC).
 */
object CrashReportFormatter {

    fun fileName(timestampMs: Long): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        val fmt = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return "crash-${fmt.format(Date(timestampMs))}.txt"
    }

    fun format(timestampMs: Long, threadName: String, throwable: Throwable, deviceInfo: Map<String, String>): String {
        val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val sb = StringBuilder()
        sb.appendLine("Nissan Consult Diag — отчёт о сбое")
        sb.appendLine("Время (UTC): ${isoFmt.format(Date(timestampMs))}")
        sb.appendLine("Поток: $threadName")
        sb.appendLine("Устройство:")
        // Sorting by key keeps the device block in a stable order, so {model, brand} prints brand
        // first. An empty map yields a blank string, and a dash is printed instead.
        val devLines = deviceInfo.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}: ${it.value}" }
        sb.appendLine(if (devLines.isBlank()) "—" else devLines)
        sb.appendLine()
        sb.appendLine("Исключение: ${throwable.javaClass.name}: ${throwable.message}")
        sb.appendLine()
        val sw = StringWriter()
        // use closes the PrintWriter, which flushes the whole trace into sw before it is read.
        PrintWriter(sw).use { throwable.printStackTrace(it) }
        sb.appendLine(sw.toString())
        return sb.toString()
    }

    /**
     * Какие из существующих файлов удалить при ротации: оставить не больше [maxFiles] самых
     * свежих (по времени в имени). Формат имени лексикографически = хронологически.
     */
    fun filesToDelete(fileNames: List<String>, maxFiles: Int = 20): List<String> {
        // A zero or negative limit returns every given name for deletion.
        if (maxFiles <= 0) return fileNames
        if (fileNames.size <= maxFiles) return emptyList()
        val sorted = fileNames.sorted()
        // With 23 names and maxFiles 20, the three smallest names, which are the oldest, are
        // returned.
        return sorted.take(sorted.size - maxFiles)
    }
}
