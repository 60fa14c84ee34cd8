/*
 * Reads one numeric column from a CSV log that must lie inside the logs folder, thins it to an
 * evenly spaced sample, and keeps a capped DTC history file that each run appends to and that is
 * read back newest first. loadSeries treats the first line as the header and matches later rows to
 * it by column position, and any failure ends up in the returned Result. appendDtcHistory rewrites
 * the whole history file on each call, and loadDtcHistory parses the same five-field row layout.
 */
package com.velmevex.consultdiag.data

import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcHistoryEntry
import com.velmevex.consultdiag.model.LogSeries
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Чтение CSV-логов и история кодов ошибок.
 *
 * Формат лога: первая строка — заголовок с именами колонок, следующие —
 * значения через запятую.
 */
object LogSeriesLoader {

    /**
     * Загружает колонку [column] из CSV-лога.
     * [maxPoints] — прореживание до не более чем [maxPoints] точек.
     */
    fun loadSeries(
        logsDir: File,
        path: String,
        column: String,
        maxPoints: Int = 240
    ): Result<LogSeries> = runCatching {
        // Путь должен быть внутри папки логов и существовать.
        val root = logsDir.canonicalFile
        val file = File(path).canonicalFile
        // Canonical paths resolve ".." and symlinks, and the separator in the prefix check stops a
        // sibling folder such as "logs2" from passing as inside "logs".
        require(file.path.startsWith(root.path + File.separator) && file.isFile) {
            "Файл лога не найден"
        }

        var headers: List<String>? = null
        var colIndex = -1
        val values = ArrayList<Float>()

        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val hdr = headers
                if (hdr == null) {
                    headers = line.split(',')
                    // The name matches ignoring case and surrounding spaces, and the first
                    // matching header wins if names repeat.
                    colIndex = headers!!.indexOfFirst { it.trim().equals(column, ignoreCase = true) }
                    // Breaking leaves colIndex at -1, so the check below reports the missing
                    // column.
                    if (colIndex < 0) break // колонки нет вообще
                    continue
                }
                // Short or non-numeric rows are skipped, so rows counts parsed values, not
                // lines.
                line.split(',').getOrNull(colIndex)?.trim()?.toFloatOrNull()?.let { values.add(it) }
            }
        }

        // Only an empty file leaves headers null.
        requireNotNull(headers) { "В логе нет данных" }
        require(colIndex >= 0) { "Колонка $column не найдена в логе" }
        require(values.isNotEmpty()) { "В колонке $column нет числовых значений" }

        // rows keeps the count before thinning, so it can exceed the number of points shown.
        LogSeries(
            fileName = file.name,
            filePath = file.absolutePath,
            column = column,
            values = downsample(values, maxPoints),
            rows = values.size
        )
    }

    /**
     * Дозаписывает DTC прогона в dtc_history.csv:
     * timestamp,module,code,status,description — не больше 200 строк.
     */
    fun appendDtcHistory(logsDir: File, dtcs: List<DtcCode>) {
        if (dtcs.isEmpty()) return
        logsDir.mkdirs()
        val file = File(logsDir, "dtc_history.csv")
        val header = "timestamp,module,code,status,description"
        val rows = if (file.isFile) {
            // The header and blank lines are dropped so that only data rows are kept and counted
            // toward the cap.
            file.bufferedReader().useLines { it.drop(1).filter { l -> l.isNotBlank() }.toMutableList() }
        } else mutableListOf()

        // All codes from one run share a single local-time stamp.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Commas in status and description become semicolons, so loadDtcHistory still splits each
        // row into five fields.
        dtcs.forEach { d ->
            rows.add(
                "$ts,${d.module.name},${d.code},${d.status.replace(',', ';')},${d.descriptionRu.replace(',', ';')}"
            )
        }
        // For example, 195 stored rows plus 10 new ones give 205, and the oldest 5 are dropped.
        val trimmed = rows.takeLast(MAX_DTC_HISTORY_ROWS)
        file.writeText(buildString {
            appendLine(header)
            trimmed.forEach { appendLine(it) }
        })
    }

    /** Читает dtc_history.csv, свежие сверху. */
    fun loadDtcHistory(logsDir: File, limit: Int = 50): List<DtcHistoryEntry> {
        val file = File(logsDir, "dtc_history.csv")
        if (!file.isFile) return emptyList()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val out = ArrayList<DtcHistoryEntry>()
        file.bufferedReader().useLines { lines ->
            lines.drop(1).forEach { line ->
                val p = line.split(',')
                if (p.size >= 5) {
                    // A row with an unparseable timestamp is skipped by return@forEach, and fields
                    // after the fifth are ignored.
                    out.add(
                        DtcHistoryEntry(
                            timestamp = runCatching { sdf.parse(p[0])?.time }.getOrNull() ?: return@forEach,
                            module = p[1],
                            code = p[2],
                            status = p[3],
                            description = p[4]
                        )
                    )
                }
            }
        }
        // The file is oldest first, so with limit 50 the last 50 rows are taken and then reversed.
        return out.takeLast(limit).reversed()
    }

    private const val MAX_DTC_HISTORY_ROWS = 200

    /**
     * Прореживание: выбирается не больше [maxPoints] равномерно распределённых
     * значений.
     */
    internal fun downsample(values: List<Float>, maxPoints: Int): List<Float> {
        if (values.size <= maxPoints) return values
        // For example, 1000 values and 240 points give a step of about 4.17 and indices 0, 4, 8,
        // 12 and so on up to 995, and coerceIn keeps each index in range.
        val step = values.size.toDouble() / maxPoints
        return (0 until maxPoints).map { i -> values[(i * step).toInt().coerceIn(0, values.lastIndex)] }
    }
}
