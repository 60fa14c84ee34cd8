/*
 * Renders the telemetry CSV logging screen. It shows the recording status and row count, a
 * start/stop button, an optional chart of one column from a chosen log, and the list of saved log
 * files with chart, share and delete actions. Apart from the pending-delete target, all state
 * arrives as parameters and every action leaves through a callback, so the caller owns recording,
 * the session list and the loaded series. Deletion takes two steps: the trash icon only marks a
 * target, and the confirm dialog drawn after the main column calls onDeleteSession.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.LogSeries
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.disconnectCoral
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.LiveTelemetryChart
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import java.io.File

/**
 * The default values for series, onOpenChart and onCloseChart let a caller without charting omit
 * them. In that case the chart panel never appears and the chart buttons do nothing.
 */
@Composable
fun DataLogScreen(
    isRecording: Boolean,
    sampleCount: Int,
    sessions: List<LogSessionInfo>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onToggleRecording: () -> Unit,
    onDeleteSession: (String) -> Unit,
    series: LogSeries? = null,
    onOpenChart: (String, String) -> Unit = { _, _ -> },
    onCloseChart: () -> Unit = {}
) {
    // Holds the session waiting for delete confirmation, and null means no dialog is shown.
    // Because it uses remember rather than rememberSaveable, a pending confirmation is lost when
    // the activity is recreated.
    var pendingDelete by remember { mutableStateOf<LogSessionInfo?>(null) }
    // The context is read here during composition because the share button's click lambda runs
    // outside composable scope and cannot read LocalContext itself.
    val context = LocalContext.current

    Column(Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Запись данных (CSV)", onBack, batteryVoltage, connectionStatus, isDemoMode)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The banner appears for every status other than CONNECTED, not only a fully
            // disconnected one.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }

            // mainValue and its colour both switch on isRecording, and sampleCount is displayed
            // exactly as passed in.
            MetricCard(
                title = "Статус записи телеметрии",
                value = if (isRecording) "ИДЁТ ЗАПИСЬ" else "Остановлено",
                subtitle = "Записано строк: $sampleCount (RPM, скорость, ОЖ, CVT, пропуски)",
                valueColor = if (isRecording) statusGreen else textSecondary,
                modifier = Modifier.fillMaxWidth()
            )

            // While recording, the button is always enabled so recording can still be stopped
            // after the link drops. When idle it is enabled only in CONNECTED. For example,
            // isRecording=false with any other status gives a disabled button.
            Button(        
                onClick = onToggleRecording,
                modifier = Modifier.fillMaxWidth(),
                enabled = isRecording || connectionStatus == ConnectionStatus.CONNECTED,
                colors = ButtonDefaults.buttonColors(containerColor = if (isRecording) disconnectCoral else CyanHeader)
            ) {
                Text(if (isRecording) "Остановить запись" else "Начать запись CSV-лога", color = Color.White, fontWeight = FontWeight.SemiBold)
            }

            // The count is taken from the sessions list size, so it also reads 0 in the empty
            // state shown below.
            Text("Сохранённые логи поездки (${sessions.size}):", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            // The chart panel sits between the heading and the file list and is composed only
            // while the caller supplies a non-null series. Closing it is left to onCloseChart.
            if (series != null) {
                Column(
                    Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp)).border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(series.fileName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text("Колонка ${series.column} • точек: ${series.rows}", color = textSecondary, fontSize = 11.sp)
                        }
                        IconButton(onClick = onCloseChart) { Icon(Icons.Default.Close, contentDescription = "Закрыть график", tint = textSecondary) }
                    }

                    // Only series.values is drawn here. The point count in the header comes from
                    // series.rows, so the two numbers are independent fields.
                    LiveTelemetryChart(data = series.values)

                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each chip reopens the same log with another column through onOpenChart.
                        // filePath falls back to fileName when it is empty or whitespace. If
                        // series.column is not one of these six names, no chip appears selected.
                        listOf("rpm", "speed_kmh", "ect_c", "cvt_temp_c", "cvt_pri_mpa", "cvt_sec_mpa").forEach { col ->
                            FilterChip(
                                selected = series.column == col,
                                onClick = { onOpenChart(series.filePath.ifBlank { series.fileName }, col) },
                                label = { Text(col, fontSize = 11.sp, maxLines = 1) },
                                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
                            )
                        }
                    }
                }
            }

            // An empty list shows a single hint line instead of rows, and it does not affect the
            // chart panel above.
            if (sessions.isEmpty()) {
                Text("Нет сохранённых файлов логов.", color = textSecondary, fontSize = 13.sp)
            } else {
                for (item in sessions) {
                    Row(
                        Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp)).border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.fileName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text("${item.timestampLabel} • ${item.sizeBytes} байт", color = textSecondary, fontSize = 11.sp)
                        }
                        // Opening a chart from the list always starts on the "rpm" column. The
                        // chips then switch to the other columns.
                        IconButton(onClick = { onOpenChart(item.filePath, "rpm") }) { Icon(Icons.Default.BarChart, contentDescription = "График", tint = CyanHeader) }
                        // Any exception thrown while building the URI or starting the chooser is
                        // caught here, and in that case the tap has no visible effect.
                        IconButton(onClick = {
                            try {
                                // getUriForFile builds a content URI under the authority
                                // packageName + ".fileprovider". It throws when that authority or
                                // the file's directory is not configured for FileProvider, and
                                // that exception is caught below.
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(item.filePath))
                                // The read-URI grant flag lets the app the user picks open the
                                // content URI without broader storage permission. The MIME type is
                                // fixed to text/csv.
                                val sendIntent = Intent(Intent.ACTION_SEND).apply { type = "text/csv"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                                // A chooser is shown every time, so no default share target is
                                // remembered.
                                context.startActivity(Intent.createChooser(sendIntent, "Поделиться логом CSV"))
                            } catch (e: Exception) { }
                        }) { Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = CyanHeader) }
                        // This only marks the item, and nothing is deleted until the dialog below
                        // is confirmed.
                        IconButton(onClick = { pendingDelete = item }) { Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = disconnectCoral) }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the scrolling Column so it overlays the whole screen. The
    // target is captured from the state, so onConfirm can clear pendingDelete first and still pass
    // that item's filePath to onDeleteSession. Dismissing only clears the state.
    pendingDelete?.let { target ->
        SafetyConfirmDialog(
            title = "Удалить файл лога?",
            message = "Файл «${target.fileName}» будет удалён без возможности восстановления.",
            confirmText = "Удалить",
            isDanger = true,
            onConfirm = { pendingDelete = null; onDeleteSession(target.filePath) },
            onDismiss = { pendingDelete = null }
        )
    }
}
