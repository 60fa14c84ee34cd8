/*
 * Lets the user pick which sensors to chart, draws one card per picked sensor with a live chart
 * and min/max line, then overlays two chosen sensors on one chart. Sensors with a null value are
 * filtered into chartable, which feeds the chip row, the cards and both overlay pickers. The chip
 * selection lives in selectedIds. The overlay choices live in overlayAId and overlayBId, which the
 * pickers only report into through onSelect. When an overlay id is unset or not found among
 * chartable sensors, the screen falls back to the first and second chartable sensors by position.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.disconnectCoral
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.tr
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.LiveTelemetryChart
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.OverlayTelemetryChart
import java.util.Locale

/**
 * Графики датчиков: выбор отображаемых параметров и наложение двух из них.
 */
@Composable
fun ChartsScreen(
    sensors: List<SensorItem>,
    initialSensorId: String?,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences = UnitPreferences(),
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
) {
    // The set is keyed on initialSensorId, so a new initial id throws away the user's chip choices
    // and starts again from that single id. With no initial id it starts from three fixed ids, and
    // any of them with no chartable sensor simply produces no card.
    var selectedIds by remember(initialSensorId) {
        mutableStateOf(
            when {
                initialSensorId != null -> setOf(initialSensorId)
                else -> setOf("rpm", "ect", "cvt_temp")
            },
        )
    }

    // Recomputed only when the sensors argument differs from the previous one. A sensor whose
    // value is null disappears from chips, cards and overlay pickers alike.
    val chartable = remember(sensors) {
        sensors.filter { it.value != null }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark),
    ) {
        CyanTopBar(
            title = "Показатели (Графики)",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner appears for every status other than CONNECTED, so demo or intermediate
            // states also show it.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect = onConnect, onConnectDemo = onConnectDemo)
            }

            Text(
                text = "Выберите датчики для отображения:",
                color = textSecondary,
                fontSize = 12.sp,
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                chartable.forEach { s ->
                    val active = s.id in selectedIds
                    // Clicking deselects only when the chip is active and more than one id is
                    // selected; otherwise it adds, which is a no-op for an id already in the set.
                    // The size check counts ids with no chartable sensor too: with the default
                    // three ids and only "rpm" chartable, clicking rpm removes it and leaves no
                    // cards.
                    FilterChip(
                        selected = active,
                        onClick = {
                            selectedIds = if (active && selectedIds.size > 1) {
                                selectedIds - s.id
                            } else {
                                selectedIds + s.id
                            }
                        },
                        label = { Text(s.name, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanHeader,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }

            // Cards follow chartable order, not the order in which chips were selected, so a
            // sensor's line colour depends on its position among the active ones.
            val activeSensors = chartable.filter { it.id in selectedIds }
            // With four colours, the fifth active sensor (index 4) gets 4 % 4 = 0 and reuses the
            // first colour.
            val palette = listOf(iconCyan, statusGreen, warningAmber, disconnectCoral)

            if (activeSensors.isEmpty()) {
                Text(
                    text = "Ожидание данных от датчиков...",
                    color = textSecondary,
                    fontSize = 14.sp,
                )
            } else {
                activeSensors.forEachIndexed { index, sensor ->
                    val lineColor = palette[index % palette.size]
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceDark, RoundedCornerShape(8.dp))
                            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Sensors flagged isNissanConsult get a bracketed tag before the name,
                            // matching the tag used in the overlay dropdown.
                            Text(
                                text = if (sensor.isNissanConsult) "[NC] ${sensor.name}" else sensor.name,
                                color = textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            // The large value is formatted through the unit preferences, drawn in
                            // the same colour as that sensor's chart line.
                            Text(
                                text = UnitFormatter.formatSensor(units, sensor),
                                color = lineColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        LiveTelemetryChart(data = sensor.history, lineColor = lineColor)
                        // An empty history gives 0 for both extremes. Unlike the large value
                        // above, min, max and sensor.unit come straight from the raw history, and
                        // Locale.US keeps a dot as the decimal separator.
                        val minV = sensor.history.minOrNull() ?: 0f
                        val maxV = sensor.history.maxOrNull() ?: 0f
                        Text(
                            text = String.format(Locale.US, "Мин: %.1f  •  Макс: %.1f  %s", minV, maxV, sensor.unit),
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // Наложение двух параметров
            Text(
                text = tr("Наложение двух параметров:", "Overlay of two parameters:"),
                color = textSecondary,
                fontSize = 12.sp,
            )
            // Both ids start null and are remembered without a key, so they survive sensor list
            // changes but are not reset when initialSensorId changes.
            var overlayAId by remember { mutableStateOf<String?>(null) }
            var overlayBId by remember { mutableStateOf<String?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A passes its raw id, so when it is null the picker itself falls back to the
                // first sensor, which matches the chart's fallback to index 0.
                OverlaySensorPicker(
                    label = tr("Параметр A", "Parameter A"),
                    sensors = chartable,
                    selectedId = overlayAId,
                    modifier = Modifier.weight(1f),
                    onSelect = { overlayAId = it },
                )
                // B substitutes the second chartable sensor's id when nothing is chosen, because
                // the picker's own fallback would show the first sensor and disagree with the
                // chart.
                OverlaySensorPicker(
                    label = tr("Параметр B", "Parameter B"),
                    sensors = chartable,
                    selectedId = overlayBId ?: chartable.getOrNull(1)?.id,
                    modifier = Modifier.weight(1f),
                    onSelect = { overlayBId = it },
                )
            }
            // A chosen id that is no longer chartable (its value went null) falls back to position
            // 0 or 1. With a single chartable sensor B resolves to null and is drawn with empty
            // data and the label "B". Nothing stops A and B naming the same sensor.
            val overlaySensorA = chartable.firstOrNull { it.id == overlayAId } ?: chartable.getOrNull(0)
            val overlaySensorB = chartable.firstOrNull { it.id == overlayBId } ?: chartable.getOrNull(1)
            val overlayDataA = overlaySensorA?.history ?: emptyList()
            val overlayDataB = overlaySensorB?.history ?: emptyList()
            // The overlay colours are fixed, independent of the card palette, so a sensor can
            // appear in different colours in its card and in the overlay.
            OverlayTelemetryChart(
                overlayDataA,
                overlayDataB,
                iconCyan,
                warningAmber,
                overlaySensorA?.name ?: "A",
                overlaySensorB?.name ?: "B",
            )
        }
    }
}

/** Dropdown pour sélectionner un capteur dans la superposition. */
@Composable
private fun OverlaySensorPicker(
    label: String,
    sensors: List<SensorItem>,
    selectedId: String?,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    // Each picker keeps its own open/closed state, so opening one menu does not affect the other.
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the first sensor when selectedId is null or not in the list. The button label
    // can therefore name a sensor even though the caller's state is still null.
    val current = sensors.firstOrNull { it.id == selectedId } ?: sensors.firstOrNull()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = textSecondary, fontSize = 11.sp)
        Box {
            // With no sensors the button is disabled, so the menu cannot open, and the label shows
            // the no-data text.
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = sensors.isNotEmpty(),
            ) {
                Text(
                    text = current?.name ?: tr("нет данных", "no data"),
                    color = iconCyan,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Tapping outside the menu only closes it. No selection is reported and the previous
            // choice stays.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Choosing an item closes the menu and hands the id to the caller, which owns the
                // selection. The button label changes only after the caller stores the new id and
                // recomposes.
                sensors.forEach { sensor ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                androidx.compose.ui.text.buildAnnotatedString {
                                    if (sensor.isNissanConsult) {
                                        // The style is pushed just for the tag and popped right
                                        // after it, so the space and the sensor name keep the
                                        // default text style.
                                        pushStyle(
                                            androidx.compose.ui.text.SpanStyle(
                                                color = iconCyan,
                                                fontWeight = FontWeight.Bold,
                                            ),
                                        )
                                        append("[NC]")
                                        pop()
                                        append(" ")
                                    }
                                    append(sensor.name)
                                },
                            )
                        },
                        onClick = {
                            expanded = false
                            onSelect(sensor.id)
                        },
                    )
                }
            }
        }
    }
}
