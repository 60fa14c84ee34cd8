/*
 * Shows the identifiers read from the car's control units: VIN, calibration, adapter version,
 * active protocol, and whether each known module answered. The screen holds no state of its own.
 * All values come in through ecuIdInfo and profile, and every action goes out through callbacks.
 * Reading is triggered through onRefresh in two ways: automatically when the status is or becomes
 * CONNECTED, and by the button. Both paths check for CONNECTED first. Afterwards, the caller is
 * expected to pass in a new ecuIdInfo, which recomposes the screen.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner

/**
 * Identifiers screen:
 * - VIN
 * - calibration ID
 * - ELM version
 * - active CAN protocol
 * - detected ECU modules
 * - refresh button
 */
@Composable
fun EcuIdentifiersScreen(
    ecuIdInfo: EcuIdInfo,
    profile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onRefresh: () -> Unit
) {
    // Auto refresh on enter
    LaunchedEffect(connectionStatus) {
        // Because the effect is keyed on connectionStatus, it runs on entry and again on each
        // status change. A refresh fires only when the new value is CONNECTED, so recompositions
        // with an unchanged status never repeat the request.
        if (connectionStatus == ConnectionStatus.CONNECTED) onRefresh()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(bgDark)
    ) {
        // The top bar sits outside the scrolling column, so it stays fixed while the content below
        // it scrolls.
        CyanTopBar(
            title = "Идентификаторы ЭБУ",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )

        // Modifier order matters here. Padding is applied after verticalScroll, so it scrolls with
        // the content. navigationBarsPadding comes last and keeps the refresh button clear of the
        // system navigation bar.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The banner is added for any status other than CONNECTED. The cards below still
            // render whatever ecuIdInfo currently holds.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect = onConnect, onConnectDemo = onConnectDemo)
            }

            MetricCard(title = "VIN номер автомобиля", value = ecuIdInfo.vin, modifier = Modifier.fillMaxWidth())
            MetricCard(title = "Калибровка / Прошивка", value = ecuIdInfo.calibrationId, modifier = Modifier.fillMaxWidth())

            // Each card has weight 1, so the two share the row width equally after the 8 dp gap.
            // Top alignment keeps their upper edges level even when one value wraps to more lines.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MetricCard(title = "Версия ELM327", value = ecuIdInfo.elmVersion, modifier = Modifier.weight(1f))
                MetricCard(title = "Протокол CAN", value = ecuIdInfo.activeProtocol, modifier = Modifier.weight(1f))
            }

            // Detected modules — compact text rows
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = "Обнаруженные блоки управления Nissan",
                    color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
                HorizontalDivider(color = dividerColor)

                // The loop covers every EcuModule entry in declaration order, not just the keys in
                // detectedModules. A module missing from the map therefore still gets a row, with
                // detected equal to null.
                EcuModule.entries.forEach { module ->
                    val detected = ecuIdInfo.detectedModules[module]
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(module.titleRu, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            // The TX and RX addresses come from the vehicle profile rather than
                            // from the scan result, so they appear even for modules that have not
                            // been polled.
                            Text("TX: ${profile.addresses.txFor(module)} / RX: ${profile.addresses.rxFor(module)}",
                                color = textSecondary, fontSize = 11.sp)
                        }
                        // The three states map to a responding label in green, a no-response label
                        // in secondary text, and a dash in cyan for a module with no result yet.
                        Text(
                            text = when (detected) {
                                true -> "ОТВЕЧАЕТ"
                                false -> "Нет ответа"
                                null -> "—"
                            },
                            color = when (detected) { true -> statusGreen; false -> textSecondary; null -> iconCyan },
                            fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                    }
                    // A half-transparent divider follows each row, including the last one, which
                    // lightens the separators inside the card.
                    HorizontalDivider(color = dividerColor.copy(alpha = 0.5f))
                }
            }

            // The button is enabled under the same CONNECTED condition as the auto-refresh effect,
            // so a manual refresh cannot be requested while disconnected.
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                enabled = connectionStatus == ConnectionStatus.CONNECTED,
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
            ) {
                // The icon has a null contentDescription because the text beside it already labels
                // the button for accessibility services.
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.Black)
                Spacer(Modifier.width(6.dp))
                Text("Обновить", color = Color.Black)
            }
        }
    }
}
