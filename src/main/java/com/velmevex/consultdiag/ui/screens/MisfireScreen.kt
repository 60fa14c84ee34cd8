/*
 * Renders the misfire counter screen: a top bar, a banner when not connected, one card per
 * cylinder, a bar chart of EWMA counts and two action buttons. MisfireData supplies two
 * per-cylinder lists, currentCounts and ewmaCounts, both indexed from 0 for cylinder 1, and any
 * missing entry is shown as 0. The screen holds no state of its own: everything is passed in, and
 * every action goes back to the caller through a callback. TwoPaneLayout decides how the cards and
 * the chart are arranged, based on the device orientation.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.surfaceElevated
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import com.velmevex.consultdiag.ui.components.TwoPaneLayout

/**
 * Stateless entry point: it recomposes whenever the caller passes new misfireData or a new
 * connectionStatus, and it only reports user actions through onBack, onConnect, onConnectDemo,
 * onResetSession and onCheckMisfireDtcs.
 */
@Composable
fun MisfireScreen(
    misfireData: MisfireData,
    profile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onResetSession: () -> Unit,
    onCheckMisfireDtcs: () -> Unit
) {
    // Число отображаемых цилиндров ограничено диапазоном 4..6
    val cylCount = profile.cylinderCount.coerceIn(4, 6)
    // The orientation is read from LocalConfiguration, so rotating the device recomposes the
    // screen and passes the new value to TwoPaneLayout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CyanTopBar(
            title = "Счётчик пропусков зажигания",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )

        // verticalScroll comes before padding in the chain, so the 12.dp padding and the
        // navigation bar inset scroll together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The banner appears for every status other than CONNECTED, so the user can start a
            // real or a demo connection straight from this screen.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(
                    onConnect = onConnect,
                    onConnectDemo = onConnectDemo
                )
            }

            SectionHeaderCard(
                title = "${profile.engineCode} (${cylCount} цил.)",
                subtitle = misfireData.sourceMode,
                statusText = if (misfireData.isResponding) "${misfireData.engineRpm} об/мин" else "НЕТ ДАННЫХ",
                statusColor = if (misfireData.isResponding) iconCyan else warningAmber,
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

            // The cylinder cards go in the left pane, and the trailing lambda (the right pane) holds
            // the EWMA chart and the buttons; TwoPaneLayout places the panes according to isLandscape.
            TwoPaneLayout(
                isLandscape = isLandscape,
                left = {
                    // Карточки цилиндров
                    for (i in 0 until cylCount) {
                        // With 6 cylinders the bank alternates by index (i=0 gives bank 1, i=1
                        // gives bank 2, i=2 gives bank 1 again); with 4 or 5 cylinders every card
                        // shows bank 1. getOrElse returns 0 when a list is shorter than cylCount.
                        // A card counts as responding only when the link is CONNECTED and
                        // misfireData.isResponding is true.
                        CylinderMisfireCard(
                            cylinderNumber = i + 1,
                            bankLabel = if (cylCount == 6) "Ряд ${i % 2 + 1}" else "Ряд 1",
                            currentCount = misfireData.currentCounts.getOrElse(i) { 0 },
                            historyCount = misfireData.ewmaCounts.getOrElse(i) { 0 },
                            isResponding = connectionStatus == ConnectionStatus.CONNECTED && misfireData.isResponding,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
            ) {
                // Масштаб шкалы — наибольшее из текущих и EWMA-значений, но не меньше 10
                val maxBar = maxOf(10, (misfireData.currentCounts.maxOrNull() ?: 0), (misfireData.ewmaCounts.maxOrNull() ?: 0))

                // maxBar is worked out from both lists. For example, current [2,0,0,0] and EWMA
                // [3,15,0,0] give maxBar 15, while all-small values stay at the floor of 10, so a
                // count of 1 never fills a whole bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "Сравнительная нагрузка по цилиндрам (EWMA)",
                        color = textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    (0 until cylCount).forEach { c ->
                        // Нет значения для цилиндра — считаем 0
                        val ewma = misfireData.ewmaCounts.getOrElse(c) { 0 }
                        // Bar color thresholds: 0 is green, 1 to 5 is amber, and anything above 5
                        // is red. These are separate from the card thresholds used in
                        // CylinderMisfireCard.
                        val barColor = when { ewma == 0 -> statusGreen; ewma <= 5 -> warningAmber; else -> dangerRed }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Ц${c + 1}", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // The fraction is clamped to at least 0.02 so a zero cylinder still
                            // shows a thin sliver. For example, ewma 3 with maxBar 10 gives 0.3,
                            // and ewma 0 gives 0.02.
                            LinearProgressIndicator(
                                progress = { (ewma.toFloat() / maxBar).coerceIn(0.02f, 1f) },
                                color = barColor,
                                trackColor = bgDark,
                                modifier = Modifier.weight(1f).height(8.dp)
                            )
                            // The numeric value uses the same color as its bar, so the threshold
                            // can be read without the bar.
                            Text(ewma.toString(), color = barColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Resetting the session needs both a connection and a responding ECU, the same
                    // condition that makes the cards show live values.
                    Button(
                        onClick = onResetSession,
                        enabled = connectionStatus == ConnectionStatus.CONNECTED && misfireData.isResponding,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(CyanHeader)
                    ) { Text("Сброс сессии", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = bgDark) }
                    // The P030x DTC check needs only a connection, so it stays enabled even when
                    // misfireData.isResponding is false.
                    OutlinedButton(
                        onClick = onCheckMisfireDtcs,
                        enabled = connectionStatus == ConnectionStatus.CONNECTED,
                        modifier = Modifier.weight(1f)
                    ) { Text("Проверить DTC P030x", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * One cylinder card. The accent color drives the border, the badge and the large count, and all
 * three are chosen from the same when expression.
 */
@Composable
private fun CylinderMisfireCard(
    cylinderNumber: Int,
    bankLabel: String,
    currentCount: Int,
    historyCount: Int,
    isResponding: Boolean,
    modifier: Modifier = Modifier
) {
    // Серый — нет ответа; зелёный — 0 и 0; жёлтый — текущих ≤3 и истории ≤10; иначе красный
    val accent = when {
        // The order of the branches matters: the not-responding check comes first, so gray
        // overrides any count that may still be held in misfireData.
        !isResponding -> textSecondary
        currentCount == 0 && historyCount == 0 -> statusGreen
        // This branch is reached only when at least one count is nonzero. For example, current 2
        // with history 4 gives amber, while current 2 with history 12, or current 4 with history
        // 0, gives red.
        currentCount <= 3 && historyCount <= 10 -> warningAmber
        else -> dangerRed
    }
    Column(
        modifier = modifier
            .background(surfaceElevated, RoundedCornerShape(8.dp))
            .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Цилиндр $cylinderNumber",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge background is the accent at 20% alpha, and the card border uses 55%, so
            // both follow the same state.
            Box(
                modifier = Modifier
                    .background(accent.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The badge shows "—" without a response, "OK" when the current count is 0, and
                // otherwise the increment, such as "+3". A nonzero history alone still shows "OK".
                Text(
                    text = if (!isResponding) "—" else if (currentCount == 0) "OK" else "+$currentCount",
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            text = bankLabel,
            color = textSecondary,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(2.dp))
        // The large number is the current count. It is replaced by a dash without a response, so
        // stale values are not shown as live.
        Text(
            text = if (isResponding) currentCount.toString() else "—",
            color = accent,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        // The history line shows the EWMA value passed in as historyCount, or a fixed "not
        // available" text when the cylinder is not responding.
        Text(
            text = if (isResponding) "История (EWMA): $historyCount" else "История недоступна",
            color = textSecondary,
            fontSize = 11.sp
        )
    }
}
