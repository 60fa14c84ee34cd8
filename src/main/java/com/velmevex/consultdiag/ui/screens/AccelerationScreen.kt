/*
 * Draws the acceleration-timing screen from an AccelerationState snapshot and the connection
 * status passed in by the caller. Apart from the scroll position it keeps no state, so every text
 * and colour is rebuilt on each recomposition. User actions leave only through the callbacks:
 * onArm and onReset from the buttons, onConnect and onConnectDemo from the banner, onBack from the
 * top bar. Connection status decides whether the banner appears and whether Start is enabled.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.SpeedUnit
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import java.util.Locale

@Composable
fun AccelerationScreen(
    accelState: AccelerationState,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onArm: () -> Unit,
    onReset: () -> Unit
) {
    // Only CONNECTED counts as connected; any other ConnectionStatus value shows the banner and
    // disables Start.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED

    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar(
            title = "Замер разгона",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )

        // Scroll is applied before padding, so the padding scrolls with the content.
        // navigationBarsPadding keeps the last button row clear of the system navigation bar.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (!isConnected) NotConnectedBanner(onConnect, onConnectDemo)

            // Текущая скорость
            val speedVal = UnitFormatter.speed(units, accelState.currentSpeedKmh.toDouble())
            // isRunning is checked before isArmed, so if both are true the running text wins.
            // Locale.US forces a dot separator, so 4.567 s shows as "4.57" even on a
            // Russian-locale device.
            val statusText = when {
                accelState.isRunning -> "Замер идёт: ${"%.2f".format(Locale.US, accelState.elapsedLiveSec)} сек"
                accelState.isArmed -> "Готов к старту — начните движение"
                else -> "Нажмите «Старт» при полной остановке"
            }

            // The colour follows the same priority as statusText: green while running, amber while
            // armed, cyan otherwise.
            MetricCard(
                title = "Текущая скорость (OBD2)",
                value = speedVal,
                subtitle = statusText,
                valueColor = if (accelState.isRunning) statusGreen else if (accelState.isArmed) warningAmber else iconCyan,
                modifier = Modifier.fillMaxWidth()
            )

            // Разгон 0-60 и 0-100
            val t60Label = if (units.speedUnit == SpeedUnit.MPH) "Разгон 0 – 37 mph (60 км/ч)" else "Разгон 0 – 60 км/ч"
            // Only the label text depends on the unit. In MPH mode the labels keep the km/h
            // targets and add rounded mph values: 60 km/h ≈ 37.3 mph and 100 km/h ≈ 62.1 mph.
            val t100Label = if (units.speedUnit == SpeedUnit.MPH) "Разгон 0 – 62 mph (100 км/ч)" else "Разгон 0 – 100 км/ч"
            val best0To100Label = if (units.speedUnit == SpeedUnit.MPH) "Лучшее 0 – 62 mph (100 км/ч)" else "Лучшее время 0 – 100 км/ч"

            // Both cards have weight 1f, so they split the row width evenly whatever their text
            // length.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null time, meaning not yet measured, shows "—". Otherwise the time is shown
                // with two decimals and the seconds suffix.
                MetricCard(
                    title = t60Label,
                    value = accelState.time0To60Sec?.let { "%.2f с".format(Locale.US, it) } ?: "—",
                    modifier = Modifier.weight(1f)
                )
                MetricCard(
                    title = t100Label,
                    value = accelState.time0To100Sec?.let { "%.2f с".format(Locale.US, it) } ?: "—",
                    modifier = Modifier.weight(1f)
                )
            }

            // Лучшее время
            MetricCard(
                title = best0To100Label,
                value = accelState.best0To100Sec?.let { "%.2f с".format(Locale.US, it) } ?: "—",
                valueColor = statusGreen,
                modifier = Modifier.fillMaxWidth()
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Start can be pressed only while connected. onArm is what moves accelState into
                // the armed state that the status text and colour reflect.
                Button(
                    onClick = onArm,
                    modifier = Modifier.weight(1f),
                    enabled = isConnected,
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                    content = { Text("Старт", style = MaterialTheme.typography.labelSmall) }
                )
                // Reset has no enabled condition, so results can be cleared even while
                // disconnected.
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                    content = { Text("Сброс всего", style = MaterialTheme.typography.labelSmall) }
                )
            }
        }
    }
}
