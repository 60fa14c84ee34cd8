/*
 * Shows a searchable list of sensors that can be filtered by module. The sensors and connection
 * data come from the caller, and clicks, connect, reset and scan requests go back out through
 * callbacks. The search text and the active filter live in local remembered state. Together with
 * the sensor list they key one remembered filter pass, and its result feeds the LazyColumn.
 * SensorRow draws each entry in the user's units, and ConnectionFooter ends the list with the
 * connection status, an ECM scan button that works only while connected, and any scan debug text.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AllSensorsScreen — список всех датчиков с поиском и фильтрацией по модулю.
 */
@Composable
fun AllSensorsScreen(
    sensors: List<SensorItem>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences = UnitPreferences(),
    /** Отладочный вывод сканирования, показывается внизу списка. */
    ecmVvtDebugHex: String = "",
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onResetTripStats: () -> Unit,
    /** Запуск сканирования PID модуля ECM. */
    onScanEcmVvtPids: () -> Unit = {},
    onSensorClick: (SensorItem) -> Unit,
) {
    // Plain remember keeps these across recompositions but not after the screen leaves the
    // composition, so returning to it starts with an empty query and the ALL filter.
    var searchQuery by remember { mutableStateOf("") }
    var activeFilter by remember { mutableStateOf(SensorFilter.ALL) }

    // Keyed on sensors, so the clock is read again only when an unequal sensor list arrives, not
    // on a timer. It shows when the data last changed, and typing or switching filters does not
    // move it.
    val currentTimeStr = remember(sensors) {
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }

    // The filter pass reruns only when one of its three keys changes, so recompositions for other
    // reasons reuse the previous list.
    val filtered = remember(sensors, searchQuery, activeFilter) {
        sensors.filter { s ->
            val matchesFilter = when (activeFilter) {
                SensorFilter.ALL -> true
                // NC selects by the isNissanConsult flag regardless of module, so its results can
                // overlap those of ECM or CVT.
                SensorFilter.NC  -> s.isNissanConsult
                SensorFilter.ECM -> s.module == EcuModule.ECM
                SensorFilter.CVT -> s.module == EcuModule.CVT
            }
            // isBlank makes a query of only spaces match every sensor. For example, "rpm" matches
            // a name such as "Engine RPM", or any pidCommand containing those letters, in any
            // letter case.
            val matchesSearch = searchQuery.isBlank() ||
                s.name.contains(searchQuery, ignoreCase = true) ||
                s.pidCommand.contains(searchQuery, ignoreCase = true)
            // Both tests must pass, so with ECM selected and "rpm" typed, a CVT sensor named
            // "Engine RPM" is left out.
            matchesFilter && matchesSearch
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar(
            title = "Все датчики",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode,
        )

        Column(modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 10.dp, vertical = 6.dp)) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // The button appears as soon as the text is non-empty, so a query of only
                        // spaces still shows it even though that query filters nothing.
                        IconButton(onClick = { searchQuery = "" }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = CyanHeader,
                    unfocusedBorderColor = dividerColor,
                ),
            )
            // horizontalScroll lets chips that do not fit the width scroll sideways instead of
            // being squeezed.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips appear in the order SensorFilter declares its entries, and the selected
                // chip is the one equal to activeFilter.
                SensorFilter.entries.forEach { filter ->
                    FilterChip(
                        selected = activeFilter == filter,
                        onClick = { activeFilter = filter },
                        label = { Text(filter.label, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanHeader,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        // The banner sits outside the LazyColumn, so it stays in place above the list while the
        // list scrolls.
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            Column(modifier = Modifier.padding(12.dp)) {
                NotConnectedBanner(onConnect = onConnect, onConnectDemo = onConnectDemo)
            }
        }

        LazyColumn(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
            item { AllSensorsScreenHeader(onResetTripStats = onResetTripStats, currentTimeStr = currentTimeStr) }
            // Item keys come from id, so ids must be unique within filtered, because LazyColumn
            // rejects duplicate keys. Stable keys also let each row keep its identity when the
            // filter changes.
            items(filtered, key = { it.id }) { sensor ->
                SensorRow(
                    sensor = sensor,
                    units = units,
                    onClick = onSensorClick,
                )
            }
            // The footer is the last lazy item, so the user reaches the scan button only after
            // scrolling past every row.
            item { ConnectionFooter(
                connectionStatus = connectionStatus,
                onScanEcmVvt = onScanEcmVvtPids,
                ecmVvtDebugHex = ecmVvtDebugHex,
            ) }
        }
    }
}

/** Строка датчика: имя, модуль и PID слева, значение в единицах пользователя справа. */
@Composable
private fun SensorRow(sensor: SensorItem, units: UnitPreferences, onClick: (SensorItem) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = SensorClickHandler(onClick, sensor))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name column whatever width the value text leaves, so long names
        // wrap instead of pushing the value off screen.
        Column(modifier = Modifier.weight(1f)) {
            // The "[NC] " prefix marks the same flag that the NC filter chip selects on.
            Text(
                text = if (sensor.isNissanConsult) "[NC] ${sensor.name}" else sensor.name,
                color = textPrimary,
                fontSize = 14.sp,
            )
            Text(
                text = "${sensor.module.shortName} • ${sensor.pidCommand}",
                color = textSecondary,
                fontSize = 11.sp,
            )
        }
        Text(
            text = UnitFormatter.formatSensor(units, sensor),
            color = iconCyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The divider is emitted after the Row inside the same item, so every row, including the last
    // one, has a line under it.
    HorizontalDivider(color = dividerColor)
}

/** Низ списка: статус связи, сканирование PID ECM (VVT) и его отладочный вывод. */
@Composable
private fun ConnectionFooter(connectionStatus: ConnectionStatus, onScanEcmVvt: () -> Unit, ecmVvtDebugHex: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = "Статус: ${connectionStatus.displayName}", color = textSecondary, fontSize = 12.sp)
        // The button is enabled only when the status is CONNECTED, the exact opposite of the
        // banner condition, so a scan cannot start while the banner is asking the user to connect.
        OutlinedButton(
            onClick = onScanEcmVvt,
            enabled = connectionStatus == ConnectionStatus.CONNECTED,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Сканировать PID ECM (VVT)") }
        // With the default empty string the block is hidden. Monospace keeps the debug output's
        // characters in aligned columns.
        if (ecmVvtDebugHex.isNotBlank()) {
            Text(text = ecmVvtDebugHex, color = textPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

