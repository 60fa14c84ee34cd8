/*
 * Renders a scrolling screen of per-month CVT statistics and lets the user delete them after a
 * confirmation dialog. CvtMonthlyStatsScreen keeps only a local confirmClear flag. The records
 * list and the clearing action come from the caller, so the screen shows exactly the list it is
 * handed and never changes it. Each record goes to MonthlyRecordCard, which formats temperature
 * bands, pressures, shift failures, distance/fuel and CVTF aging, and uses fmtMin to turn band
 * seconds into minutes and seconds. onClearStats runs only from the dialog's confirm callback.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.VehicleLimits
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.tr

import java.util.Locale

@Composable
fun CvtMonthlyStatsScreen(
    records: List<CvtMonthlyStatsTracker.MonthlyRecord>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onClearStats: () -> Unit
) {
    // remember keeps this flag across recompositions but drops it if the screen leaves
    // composition. It is the only switch that shows the dialog at the bottom of this function.
    var confirmClear by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar(
            tr("Статистика CVT по месяцам", "Monthly CVT Statistics"),
            onBack, batteryVoltage, connectionStatus, isDemoMode
        )

        // weight(1f) gives this column all the height left under the top bar. Because padding and
        // navigationBarsPadding come after verticalScroll, they sit inside the scrolled content
        // and move with it.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Top description + clear button
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the description take the leftover width and wrap, so the Clear
                // button keeps its natural size at the right edge.
                Text(
                    tr(
                        "Накопление по месяцам: температуры, давления по режимам, сбои переключений, пробег/топливо и старение CVTF.",
                        "Monthly log: temperature zones, pressures by regime, shift failures, distance/fuel, and CVTF aging."
                    ),
                    color = textSecondary, fontSize = 12.sp,
                    modifier = Modifier.weight(1f).padding(end = 8.dp)
                )
                // The Clear button appears only when there is at least one record to delete.
                if (records.isNotEmpty()) {
                    OutlinedButton(
                        onClick = { confirmClear = true }
                    ) {
                        // The icon gets a null content description, so accessibility services skip
                        // it and read only the "Clear" label next to it.
                        Icon(Icons.Filled.Delete, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(tr("Очистить", "Clear"), fontSize = 10.sp, maxLines = 1)
                    }
                }
            }

            // With no records, a single explanatory card replaces the list.
            if (records.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        tr("Пока нет накопленных данных", "No monthly records yet"),
                        color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        tr("Данные собираются автоматически во время поездок при открытом экране CVT или Панели приборов.", "Statistics accumulate automatically while driving on the CVT or Dashboard screen."),
                        color = textSecondary, fontSize = 12.sp
                    )
                }
            } else {
                // Cards appear in the order the caller supplies; nothing is sorted here. Every
                // card is composed at once inside the scrolling column, not lazily.
                records.forEach { rec ->
                    MonthlyRecordCard(rec)
                }
            }
        }
    }

    // The dialog is declared after the main Column, so it is drawn on top of the screen. Confirm
    // lowers the flag before calling onClearStats, and dismiss only lowers it, so nothing is
    // deleted on dismiss.
    if (confirmClear) {
        SafetyConfirmDialog(
            title = tr("Очистить помесячную статистику?", "Clear monthly statistics?"),
            message = tr(
                "Все накопленные таблицы температур, давлений, пробега и сбоев переключения будут удалены.",
                "All stored monthly CVT temperature, pressure, distance and shift-failure records will be deleted."
            ),
            confirmText = tr("Удалить", "Delete"),
            isDanger = true,
            onConfirm = { confirmClear = false; onClearStats() },
            onDismiss = { confirmClear = false }
        )
    }
}

/**
 * Each nullable average or extreme falls back to 0.0 for display, so a month without samples shows
 * zeros rather than a blank. The temperature-band line turns red once over105Sec exceeds 0.5
 * seconds.
 */
@Composable
private fun MonthlyRecordCard(rec: CvtMonthlyStatsTracker.MonthlyRecord) {
    Column(
        Modifier.fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Title month
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // yearMonth is printed as stored, with no parsing or reformatting.
            Text(rec.yearMonth, color = iconCyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Locale.US forces a dot as the decimal separator in every language. A null maxTempC
            // is shown as 0.0 and also compared as 0.0; the text turns amber at or above
            // VehicleLimits.CVT_TEMP_HOT and is green otherwise.
            Text(
                String.format(Locale.US, tr("Макс T: %.1f °C", "Max T: %.1f °C"), rec.maxTempC ?: 0.0),
                color = if ((rec.maxTempC ?: 0.0) >= VehicleLimits.CVT_TEMP_HOT) warningAmber else statusGreen,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
        }

        // 1. Temperatures (bands)
        Text(
            text = "<80°C: ${fmtMin(rec.under80Sec)} • 80–95°C: ${fmtMin(rec.zone80To95Sec)} • 95–105°C: ${fmtMin(rec.zone95To105Sec)} • >105°C: ${fmtMin(rec.over105Sec)}",
            color = if (rec.over105Sec > 0.5) dangerRed else textPrimary,
            fontSize = 12.sp
        )

        // 2. Pressures at hot idle
        Text(
            String.format(Locale.US, tr("Давление ХХ (≥75°C): PRI ср %.2f / SEC мин %.2f (ср %.2f) МПа", "Hot Idle (≥75°C): PRI avg %.2f / SEC min %.2f (avg %.2f) MPa"),
                rec.hotIdlePriAvgMpa ?: 0.0, rec.hotIdleSecMinMpa ?: 0.0, rec.hotIdleSecAvgMpa ?: 0.0),
            color = textSecondary, fontSize = 11.sp
        )

        // 3. Pressures under load
        Text(
            String.format(Locale.US, tr("Давление под нагрузкой: PRI ср %.2f / SEC ср %.2f (макс %.2f) МПа", "Under Load: PRI avg %.2f / SEC avg %.2f (max %.2f) MPa"),
                rec.loadPriAvgMpa ?: 0.0, rec.loadSecAvgMpa ?: 0.0, rec.loadSecMaxMpa ?: 0.0),
            color = textSecondary, fontSize = 11.sp
        )

        // 4. Shift Failures / Slips Count
        val failColor = if (rec.shiftFailuresCount > 0) warningAmber else statusGreen
        // The trailing if-expression is the last operand of the concatenation. It adds the last
        // failure note in parentheses only when the note is not blank, for example "Shift failures
        // / slips: 3 (slip 2→3)".
        Text(
            tr("Сбои/пробуксовки переключения: ", "Shift failures / slips: ") + "${rec.shiftFailuresCount}" +
                    if (rec.lastShiftFailureNote.isNotBlank()) " (${rec.lastShiftFailureNote})" else "",
            color = failColor, fontSize = 12.sp, fontWeight = FontWeight.Medium
        )

        // 5. Distance & Fuel Consumption
        Text(
            text = String.format(
                Locale.US,
                tr("Пробег: %.1f км • Топливо: %.1f л (Бенз %.1f / Газ %.1f) • Ср: %.1f л/100 км", "Distance: %.1f km • Fuel: %.1f L (Petrol %.1f / Gas %.1f) • Avg: %.1f L/100km"),
                rec.distanceKm, rec.totalFuelLiters, rec.fuelPetrolLiters, rec.fuelGasLiters, rec.avgLPer100Km ?: 0.0
            ),
            color = textPrimary, fontSize = 12.sp
        )

        // 6. CVTF Deterioration
        val detText = if (rec.detStart != null && rec.detEnd != null) {
            // This branch runs only when both start and end readings exist. detDelta is printed as
            // stored with a leading "+", and it is not recomputed from the two readings.
            tr("Старение масла CVTF: ", "CVTF deterioration: ") + "${rec.detStart} → ${rec.detEnd} (+${rec.detDelta})"
        } else {
            // If either reading is missing, a fixed "no samples" message replaces the figures.
            tr("Старение масла CVTF: нет замеров в этом месяце", "CVTF deterioration: no samples this month")
        }
        Text(detText, color = iconCyan, fontSize = 12.sp)
    }
}

/**
 * Turns a duration in seconds into "Xm Ys", leaving out the minutes part when it is zero. For
 * example, 125.7 gives "2m 5s" and 45.0 gives "45s".
 */
private fun fmtMin(sec: Double): String {
    // toInt truncates toward zero, so any partial minute is dropped here and shown through the
    // seconds part instead.
    val m = (sec / 60.0).toInt()
    // Floating-point remainder keeps the fractional seconds until toInt drops them, so 59.9 shows
    // as "59s" and never rounds up to a full minute.
    val s = (sec % 60.0).toInt()
    return (if (m > 0) "${m}m " else "") + "${s}s"
}
