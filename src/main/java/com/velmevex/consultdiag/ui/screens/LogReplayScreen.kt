/*
 * Lets the user pick a saved CSV log, choose one numeric column plus up to two overlay columns,
 * and scrub through the rows with a slider. Two produceState blocks read the file on
 * Dispatchers.IO. readReplayInfo scans the header, row count, seconds per row and marker rows once
 * per selected file. loadReplaySeries reloads the chosen series whenever the file or any column
 * choice changes. The slider's fraction is turned by ReplayMath into one row index, which drives
 * the row and time caption, the value lines, the nearest marker and the REPLAY_WINDOW slices drawn
 * by the charts; picking a file resets the column choices and the slider, so state from the
 * previous log does not carry over.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.ReplayMath
import com.velmevex.consultdiag.analysis.SENSOR_CAPTIONS
import com.velmevex.consultdiag.data.LogSeriesLoader
import com.velmevex.consultdiag.model.LogSeries
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.LiveTelemetryChart
import com.velmevex.consultdiag.ui.components.OverlayTelemetryChart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Points shown around the replay position. */
private const val REPLAY_WINDOW = 120

/** CSV columns that hold no numeric series. */
private val NON_SERIES_COLUMNS = setOf("timestamp", "fuel_mode", "event")

/**
 * Повтор записанной CSV-сессии: выбор файла и колонки (плюс до двух наложений),
 * ползунок позиции, окно графика вокруг неё, время строки и ближайшая веха.
 */
@Composable
fun LogReplayScreen(
    sessions: List<LogSessionInfo>,
    logsDir: File,
    onBack: () -> Unit
) {
    // Null until a log button is pressed; while it is null, nothing below the list is shown and
    // neither file read runs.
    var selected by remember { mutableStateOf<LogSessionInfo?>(null) }
    // Starts as "rpm" whatever the file holds; the chips below offer only columns found in the
    // header, so the user can switch away if the log lacks that column.
    var column by remember { mutableStateOf("rpm") }
    var overlayA by remember { mutableStateOf<String?>(null) }
    var overlayB by remember { mutableStateOf<String?>(null) }
    // Kept as a 0..1 fraction rather than a row index, so the same slider position stays valid
    // when a new column choice loads a series of another length.
    var progress by remember { mutableFloatStateOf(0f) }

    // Keyed on the file alone, so switching columns never re-reads the header. runCatching turns
    // any read or parse failure, including the require in readReplayInfo, into a Result shown as
    // text. produceState keeps its state across key changes, so the previous value stays until a
    // new read finishes; null means no read has completed yet.
    val info by produceState<Result<ReplayInfo>?>(null, selected) {
        val s = selected
        value = if (s == null) null else withContext(Dispatchers.IO) { runCatching { readReplayInfo(File(s.filePath)) } }
    }
    // Keyed on the file and all three column choices, so every chip tap reloads every requested
    // column in full on the IO dispatcher.
    val loaded by produceState<LoadedSeries?>(null, selected, column, overlayA, overlayB) {
        val s = selected
        value = if (s == null) null else withContext(Dispatchers.IO) {
            loadReplaySeries(logsDir, s.filePath, column, overlayA, overlayB)
        }
    }

    Column(Modifier.fillMaxSize().background(bgDark)) {
        Row(
            Modifier.fillMaxWidth().background(CyanHeader).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) { Text("Назад", color = Color.White) }
            Text("Повтор записи", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Сохранённые логи (${sessions.size}):", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (sessions.isEmpty()) {
                Text("Нет сохранённых логов. Запишите сессию на экране «Запись данных CSV».", color = textSecondary, fontSize = 13.sp)
            }
            // Every button clears the overlays, returns to "rpm" and rewinds the slider, so
            // choices from the previous log cannot point at columns the new one lacks. The
            // highlight compares filePath rather than object identity, so a fresh sessions list
            // keeps the selection marked.
            sessions.forEach { s ->
                OutlinedButton(
                    onClick = {
                        selected = s
                        column = "rpm"
                        overlayA = null
                        overlayB = null
                        progress = 0f
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (selected?.filePath == s.filePath) surfaceDark else Color.Transparent
                    )
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(s.fileName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("${s.timestampLabel} • ${s.sizeBytes} байт", color = textSecondary, fontSize = 11.sp)
                    }
                }
            }

            // Copied to a local val so the delegated state can be smart-cast to non-null below.
            val current = selected
            if (current != null) {
                // Both are null while info is still null, so nothing about the file is drawn until
                // the first read completes.
                val replayInfo = info?.getOrNull()
                val infoError = info?.exceptionOrNull()
                if (infoError != null) {
                    Text("Не удалось прочитать файл: ${infoError.message ?: infoError.toString()}", color = dangerRed, fontSize = 13.sp)
                }
                if (replayInfo != null) {
                    // Leaves only columns that can be charted; timestamp, fuel_mode and event
                    // never appear as chips.
                    val seriesColumns = replayInfo.columns.filter { it !in NON_SERIES_COLUMNS }
                    // The step reads 0.00 when the log has fewer than two data rows or no
                    // timestamp could be parsed.
                    Text(
                        "${current.fileName} • строк: ${replayInfo.rows} • шаг ${String.format(Locale.US, "%.2f", replayInfo.stepSec)} с • вех: ${replayInfo.markers.size}",
                        color = textSecondary, fontSize = 11.sp
                    )
                    // The main column cannot be cleared: allowNone is false, so no "нет" chip is
                    // drawn, and the elvis keeps the current column if null ever arrives.
                    ColumnChips("Колонка:", seriesColumns, column, allowNone = false) { column = it ?: column }
                    // Nothing stops an overlay from naming the main column or the other overlay;
                    // that column is then loaded and drawn twice.
                    ColumnChips("Наложение 1:", seriesColumns, overlayA, allowNone = true) { overlayA = it }
                    ColumnChips("Наложение 2:", seriesColumns, overlayB, allowNone = true) { overlayB = it }

                    val data = loaded
                    // A failed overlay still leaves the main series and the other overlay on
                    // screen, with the joined error text above them.
                    if (data?.error != null) {
                        Text(data.error, color = dangerRed, fontSize = 13.sp)
                    }
                    val primary = data?.primary
                    if (primary != null) {
                        // The index is counted over the main series only and is reused for both
                        // overlays; valueLine clamps it when an overlay is shorter.
                        val index = ReplayMath.indexForProgress(primary.values.size, progress)
                        val timeSec = ReplayMath.timeSecAt(index, replayInfo.stepSec)
                        // Markers carry data-row indices from readReplayInfo, which leaves marker
                        // rows out of its count, so they are compared with this row index
                        // directly.
                        val marker = ReplayMath.nearestMarker(replayInfo.markers, index)

                        Column(
                            Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp))
                                .border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // index is zero-based, so the first row shows as "Строка 1".
                            Text(
                                "Строка ${index + 1} из ${primary.values.size} • время ${String.format(Locale.US, "%.1f", timeSec)} с",
                                color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            // The overlay lines use the same colours as their charts below: amber
                            // for the first overlay and green for the second.
                            Text(valueLine(primary, index), color = iconCyan, fontSize = 13.sp)
                            data.overlayA?.let { Text(valueLine(it, index), color = warningAmber, fontSize = 13.sp) }
                            data.overlayB?.let { Text(valueLine(it, index), color = statusGreen, fontSize = 13.sp) }
                            // it.first is the zero-based row that the marker precedes; adding 1
                            // matches the one-based row caption above.
                            Text(
                                marker?.let { "Ближайшая веха (строка ${it.first + 1}): ${it.second}" } ?: "Вех в записи нет",
                                color = textSecondary, fontSize = 12.sp
                            )
                            // Only the fraction is stored; the index, time, marker and chart
                            // windows are all recomputed from it on the next recomposition.
                            Slider(value = progress, onValueChange = { progress = it }, valueRange = 0f..1f)
                        }

                        // Computed once and passed to both overlay charts, so the main line covers
                        // the same rows in every chart.
                        val windowPrimary = ReplayMath.window(primary.values, index, REPLAY_WINDOW)
                        LiveTelemetryChart(data = windowPrimary, lineColor = iconCyan)
                        // Each overlay gets its own chart, paired with the main series and
                        // windowed around the same index.
                        data.overlayA?.let {
                            OverlayTelemetryChart(
                                seriesA = windowPrimary,
                                seriesB = ReplayMath.window(it.values, index, REPLAY_WINDOW),
                                colorA = iconCyan, colorB = warningAmber,
                                labelA = primary.column, labelB = it.column
                            )
                        }
                        data.overlayB?.let {
                            OverlayTelemetryChart(
                                seriesA = windowPrimary,
                                seriesB = ReplayMath.window(it.values, index, REPLAY_WINDOW),
                                colorA = iconCyan, colorB = statusGreen,
                                labelA = primary.column, labelB = it.column
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One row of column chips; with [allowNone] a "нет" chip clears the choice. */
@Composable
private fun ColumnChips(
    title: String,
    columns: List<String>,
    selected: String?,
    allowNone: Boolean,
    onSelect: (String?) -> Unit
) {
    Text(title, color = textSecondary, fontSize = 12.sp)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The "нет" chip is selected exactly when no column is chosen, and tapping it reports
        // null.
        if (allowNone) {
            FilterChip(
                selected = selected == null,
                onClick = { onSelect(null) },
                label = { Text("нет", fontSize = 11.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
            )
        }
        // Tapping a chip that is already selected reports the same column again instead of
        // clearing it, so only the "нет" chip clears an overlay.
        columns.forEach { col ->
            FilterChip(
                selected = selected == col,
                onClick = { onSelect(col) },
                label = { Text(col, fontSize = 11.sp, maxLines = 1) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
            )
        }
    }
}

/** "Name: value unit" at [index], named by SENSOR_CAPTIONS when the column is known there. */
private fun valueLine(series: LogSeries, index: Int): String {
    // Columns missing from SENSOR_CAPTIONS fall back to the bare column name.
    val caption = SENSOR_CAPTIONS[series.column]
    // The clamp lets an overlay shorter than the main series show its last value. An empty series
    // gives size - 1 = -1, getOrNull returns null and the value prints as "—".
    val value = series.values.getOrNull(index.coerceAtMost(series.values.size - 1))
    val text = value?.let { String.format(Locale.US, "%.2f", it) } ?: "—"
    // trimEnd drops the trailing space left behind when the caption's unit is empty.
    return if (caption != null) "${caption.nameRu} (${series.column}): $text ${caption.unit}".trimEnd()
    else "${series.column}: $text"
}

/** Loads the main column and the overlays in full; errors of each are joined into one text. */
private fun loadReplaySeries(
    logsDir: File,
    path: String,
    column: String,
    overlayA: String?,
    overlayB: String?
): LoadedSeries {
    // Each requested column is a separate loadSeries call on the same path, so with both overlays
    // set the file goes through three loads.
    val primary = LogSeriesLoader.loadSeries(logsDir, path, column, Int.MAX_VALUE)
    val a = overlayA?.let { LogSeriesLoader.loadSeries(logsDir, path, it, Int.MAX_VALUE) }
    val b = overlayB?.let { LogSeriesLoader.loadSeries(logsDir, path, it, Int.MAX_VALUE) }
    // listOfNotNull skips overlays that were not requested, and only failed results add a message.
    // Example: the main column loads and overlay A fails with "x", giving primary set, overlayA
    // null and error "x". When every load succeeds, the empty join becomes null and no error line
    // is drawn.
    val errors = listOfNotNull(primary, a, b).mapNotNull { r -> r.exceptionOrNull()?.let { it.message ?: it.toString() } }
    return LoadedSeries(
        primary = primary.getOrNull(),
        overlayA = a?.getOrNull(),
        overlayB = b?.getOrNull(),
        error = errors.joinToString("\n").ifEmpty { null }
    )
}

/**
 * Reads the header, counts data rows, takes the seconds per row from the first and last
 * timestamps and collects "MARKER:" rows of the event column with the data-row index they precede.
 */
private fun readReplayInfo(file: File): ReplayInfo {
    // A new formatter per call gives each IO read its own SimpleDateFormat, a class that is not
    // safe to share between threads.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    var columns = emptyList<String>()
    var eventIndex = -1
    var rows = 0
    var firstMs: Long? = null
    var lastMs: Long? = null
    val markers = ArrayList<Pair<Int, String>>()
    file.bufferedReader().useLines { lines ->
        for (line in lines) {
            // The first line always becomes the header, even a blank one, because splitting an
            // empty string still yields one empty cell; every later line is data.
            if (columns.isEmpty()) {
                columns = line.split(',').map { it.trim() }
                eventIndex = columns.indexOf("event")
                continue
            }
            // Blank lines count neither as rows nor as markers.
            if (line.isBlank()) continue
            val cells = line.split(',')
            // A log without an event column, or a row too short to reach it, gets an empty event
            // and is treated as data.
            val event = if (eventIndex >= 0) cells.getOrNull(eventIndex)?.trim().orEmpty() else ""
            // Marker rows are kept out of the row count, so each marker records the index of the
            // next data row. Example: header, two data rows, a MARKER row, then a data row stores
            // the marker at index 2, the row that follows it.
            if (event.startsWith("MARKER:")) {
                markers.add(rows to event.removePrefix("MARKER:").trim())
                continue
            }
            // The first cell must match the pattern, milliseconds included. A row whose timestamp
            // fails to parse is still counted but does not move firstMs or lastMs.
            val ms = runCatching { fmt.parse(cells[0].trim())?.time }.getOrNull()
            if (ms != null) {
                if (firstMs == null) firstMs = ms
                lastMs = ms
            }
            rows++
        }
    }
    // Throws only when the file had no lines at all; the caller's runCatching turns this into the
    // error text.
    require(columns.isNotEmpty()) { "В логе нет данных" }
    val first = firstMs
    val last = lastMs
    // Seconds per row is the span between the first and last parsed timestamps divided by rows - 1
    // gaps. Example: 100 rows from 12:00:00.000 to 12:00:09.900 give 9.9 / 99 = 0.1 s.
    val stepSec = if (rows > 1 && first != null && last != null) (last - first) / 1000.0 / (rows - 1) else 0.0
    return ReplayInfo(columns, rows, stepSec, markers)
}
