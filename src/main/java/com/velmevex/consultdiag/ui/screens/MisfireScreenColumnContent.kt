package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.SectionHeaderCard

/**
 * Holds the inputs for the misfire screen body, which is drawn by the ColumnScope extension below.
 */
private class MisfireScreenColumnContent(
    private val profile: VehicleProfile,
    private val cylCount: Int,
    private val misfireData: MisfireData,
    private val connectionStatus: ConnectionStatus,
    private val units: UnitPreferences,
) {
@Composable
private fun ColumnScope.MisfireScreenColumnContent() {
    SectionHeaderCard(
        title = "${profile.engineCode} (${cylCount} цил.)",
        subtitle = misfireData.sourceMode,
        status = if (misfireData.isResponding) "${misfireData.engineRpm} об/мин" else "НЕТ ДАННЫХ",
        color = if (misfireData.isResponding) iconCyan else warningAmber,
    )

    // The banner shows only when the link is up but Mode 06 gave no answer. When disconnected, the
    // header's "НЕТ ДАННЫХ" is the only notice.
    if (connectionStatus == ConnectionStatus.CONNECTED && !misfireData.isResponding) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(warningAmber.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .border(1.dp, warningAmber, RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "Mode 06 недоступен или ЭБУ не ответил",
                color = warningAmber,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Нулевые значения не являются подтверждением отсутствия пропусков. " +
                    "Проверьте DTC P030x и повторите чтение после подключения.",
                color = textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MetricCard(
            title = "Текущие (сессия)",
            value = if (misfireData.isResponding) "${misfireData.totalCurrent}" else "—",
            subtitle = if (!misfireData.isResponding) "Нет данных Mode 06" else misfireData.maxCylinderIndex?.let { "Макс: Цил. #${it + 1}" } ?: "Норма",
            valueColor = if (!misfireData.isResponding) textSecondary else when {
                // Colour thresholds: 0 is green, 1 to 5 is amber, 6 or more is red.
                misfireData.totalCurrent == 0 -> statusGreen
                misfireData.totalCurrent <= 5 -> warningAmber
                else -> dangerRed
            },
            modifier = Modifier.weight(1f)
        )
        MetricCard(
            title = "История (EWMA)",
            value = if (misfireData.isResponding) "${misfireData.totalHistory}" else "—",
            subtitle = if (misfireData.isResponding) "ОЖ: ${UnitFormatter.temp(units, misfireData.coolantTempC)}" else "История недоступна",
            valueColor = when {
                !misfireData.isResponding -> textSecondary
                // Any non-zero history count is amber; the history card never turns red.
                misfireData.totalHistory == 0 -> statusGreen
                else -> warningAmber
            },
            modifier = Modifier.weight(1f)
        )
    }

    // Misfire DTCs reported by the ECU
    if (misfireData.misfireDtcs.isNotEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(dangerRed.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .border(1.dp, dangerRed, RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Обнаружены ошибки пропусков воспламенения:", color = dangerRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            misfireData.misfireDtcs.forEach { dtc ->
                Text("${dtc.code} (${dtc.status}) — ${dtc.descriptionRu}", color = textPrimary, fontSize = 12.sp)
            }
        }
    }

    // Two cylinder cards per row
    val rows = (0 until cylCount).chunked(2)
    // chunked(2) splits 6 cylinders into [0,1],[2,3],[4,5]. An odd count leaves one card alone in
    // the last row, and weight(1f) lets it fill the width. A cylCount of 0 draws no rows.
    rows.forEach { pair ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            pair.forEachIndexed { _, idx ->
                val cur = misfireData.currentCounts.getOrElse(idx) { 0 }
                val ewma = misfireData.ewmaCounts.getOrElse(idx) { 0 }
                val blockLabel = if (cylCount == 6) {
                    // Cylinders 1, 3 and 5 are labelled bank 1, and 2, 4 and 6 bank 2. Any count
                    // other than 6 gets the inline 4-cylinder label.
                    if ((idx + 1) % 2 == 1) "Блок 1 (ряд 1-3-5)" else "Блок 2 (ряд 2-4-6)"
                } else "Рядный 4-цил."
                CylinderMisfireCard(idx + 1, blockLabel, cur, ewma, misfireData.isResponding, modifier = Modifier.weight(1f))
            }
        }
    }
}
}
