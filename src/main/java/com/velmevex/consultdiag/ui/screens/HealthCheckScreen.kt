/*
 * Renders the express health-check screen as a stateless Compose function: the latest record,
 * history, running flag and connection state arrive as parameters, and user actions leave only
 * through the callbacks. Content runs top to bottom: top bar, an optional not-connected banner, a
 * score header, the run button with its progress bar, a detail card for the latest record, and a
 * history card with a trend chart and up to ten rows. Scores are coloured by one banding used in
 * two places: 80 and above green, 55 to 79 amber, below 55 red. Every label goes through tr with a
 * Russian and an English variant.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.tr
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.LiveTelemetryChart
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SectionHeaderCard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HealthCheckScreen(
    latestRecord: HealthCheckEngine.HealthCheckRecord?,
    history: List<HealthCheckEngine.HealthCheckRecord>,
    isRunning: Boolean,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onRunCheck: () -> Unit
) {
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // Remembered so the formatter is built once for this composition instead of on every
    // recomposition; it uses the device locale and a day.month hours:minutes pattern.
    val df = remember { SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()) }

    Column(
        modifier = Modifier.fillMaxSize().background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CyanTopBar(
            tr("Экспресс-проверка и тренды", "Express check and trends"),
            onBack, batteryVoltage, connectionStatus, isDemoMode
        )

        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Any status other than CONNECTED counts as disconnected here, so the banner offers a
            // real or a demo connection.
            if (!isConnected) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }

            SectionHeaderCard(
                tr("Паспорт состояния автомобиля", "Vehicle health passport"),
                tr("Сканирование DTC 5 блоков, Readiness 0101, LTFT, Mode 06, CVTF и АКБ за 1 клик",
                   "Scans 5 modules, readiness 0101, LTFT, Mode 06, CVTF and battery in one tap"),
                latestRecord?.let { "${it.score}/100" } ?: "—",
                if (latestRecord == null) iconCyan else
                    when {
                        // With no record the header shows "—" in iconCyan; otherwise, for example,
                        // 80 is green, 79 and 55 are amber, and 54 is red.
                        latestRecord.score >= 80 -> statusGreen
                        latestRecord.score >= 55 -> warningAmber
                        else -> dangerRed
                    }
            )

            // The button is enabled only while connected and no check is running, so it cannot
            // start a second check before the first has ended; onRunCheck is this screen's only
            // way to start one.
            Button(
                onClick = onRunCheck,
                modifier = Modifier.fillMaxWidth(),
                enabled = isConnected && !isRunning,
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
            ) {
                Text(
                    if (isRunning) tr("Выполняется полная проверка…", "Running full check…")
                    else tr("Запустить экспресс-проверку (1 клик)", "Run express check (1 tap)"),
                    color = Color.White, fontSize = 13.sp
                )
            }

            // No progress value is passed, so the bar stays indeterminate for as long as isRunning
            // is true.
            if (isRunning) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = iconCyan)
            }

            if (latestRecord != null) {
                val r = latestRecord
                // This repeats the header's banding, so a change to the thresholds must be made in
                // both places to keep the card border and the header in agreement.
                val scoreColor = when {
                    r.score >= 80 -> statusGreen
                    r.score >= 55 -> warningAmber
                    else          -> dangerRed
                }
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, scoreColor, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        tr("Оценка: ${r.score} / 100", "Score: ${r.score} / 100"),
                        color = scoreColor, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(tr(r.verdictRu, r.verdictEn), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        MetricCard(
                            tr("Ошибки DTC", "DTC faults"), r.dtcCount.toString(), modifier = Modifier.weight(1f)
                        )
                        MetricCard(
                            tr("Пропуски M06", "Misfires M06"), r.misfireTotal.toString(), modifier = Modifier.weight(1f)
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        MetricCard(
                            tr("CVTF старение", "CVTF deterioration"),
                            r.cvtDeterioration.toString(),
                            r.cvtTempC?.let { tr("Темп: %.0f °C", "Temp: %.0f °C").format(Locale.US, it) } ?: "—",
                            modifier = Modifier.weight(1f)
                        )
                        MetricCard(
                            tr("АКБ", "Battery"),
                            tr("%.2f В", "%.2f V").format(Locale.US, r.batteryV),
                            if (r.readinessTotal > 0) "OBD: ${r.readinessReady}/${r.readinessTotal}" else "—",
                            modifier = Modifier.weight(1f)
                        )
                    }

                    if (r.issuesRu.isNotEmpty()) {
                        HorizontalDivider(color = dividerColor)
                        // The English and Russian issue lists are paired by index, and zip stops
                        // at the shorter list, so the number of bullets equals the length of the
                        // shorter one.
                        r.issuesEn.zip(r.issuesRu).forEach { (en, ru) ->
                            Text("• " + tr(ru, en), color = warningAmber, fontSize = 12.sp)
                        }
                    }
                }
            }

            if (history.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(tr("История проверок и тренды (${history.size})", "Check history and trends (${history.size})"), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)

                    // The history list is reversed before plotting, so its last element becomes
                    // the chart's first point. The key makes the series recompute only when the
                    // history changes.
                    val scoreTrend = remember(history) { history.reversed().map { it.score.toFloat() } }
                    // The chart needs at least two points to draw a line, so a single record shows
                    // the rows without a chart.
                    if (scoreTrend.size >= 2) {
                        Text(tr("Тренд индекса здоровья (0–100):", "Health index trend (0–100):"), color = textSecondary, fontSize = 11.sp)
                        LiveTelemetryChart(data = scoreTrend, lineColor = statusGreen)
                    }

                    // Only the first ten entries of the list, in their given order, become rows,
                    // while the chart above plots every entry.
                    history.take(10).forEach { h ->
                        HorizontalDivider(color = dividerColor)
                        // Banks with no value are skipped, and each remaining value gets a sign
                        // and one decimal: 3.2 and -1.0 give "+3.2%/-1.0%". When both banks are
                        // null the join is empty and "—" is shown.
                        val ltftText = listOfNotNull(h.ltftB1, h.ltftB2).joinToString("/") { "%+.1f%%".format(Locale.US, it) }.ifBlank { "—" }
                        // Date(Long) reads timestamp as epoch milliseconds; battery voltage is
                        // shown with one decimal here, while the detail card shows two.
                        Text(
                            "${df.format(Date(h.timestamp))} • ${h.score}/100 • DTC:${h.dtcCount} • CVTF:${h.cvtDeterioration} • LTFT:$ltftText • ${tr("%.1fВ", "%.1fV").format(Locale.US, h.batteryV)}",
                            color = textSecondary, fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
