/*
 * Shows the live dashboard, built from the sensor list, the CVT data and the misfire data.
 * DashboardScreen first indexes the sensors by id. It then builds four GaugeSpec values and passes
 * them to GaugeSpecRow, which wraps each one in a GaugeBox around CircularAutomotiveGauge. Screen
 * orientation decides whether all four gauges share one row or split two per row. Missing readings
 * show as 0 or a dash, so the screen still renders when nothing has been read.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CircularAutomotiveGauge
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.tr
import java.util.Locale

@Composable
fun DashboardScreen(
    sensors: List<SensorItem>,
    cvtData: CvtData,
    misfireData: MisfireData,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit
) {
    // If two sensors share an id, associateBy keeps the last one. An id that is absent gives null,
    // so rpm, speed and ect fall back to 0.0 below.
    val map = sensors.associateBy { it.id }
    val rpm = map["rpm"]?.value ?: 0.0
    val speed = map["speed"]?.value ?: 0.0
    val ect = map["ect"]?.value ?: 0.0
    // This value can be null. A null carries through to a dash for the text, a zero arc and a grey
    // colour on the CVT gauge.
    val cvtTemp = cvtData.fluidTempC
    // Without a usable battery reading, fall back to the adapter-reported voltage
    val volt = if (batteryVoltage > 1.0) batteryVoltage else map["elm_voltage"]?.value ?: 0.0
    // Orientation is read during composition, so a rotation recomposes the screen and the layout
    // choice further down follows the new value.
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    Column(
        Modifier
            .fillMaxSize()
            .background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CyanTopBar(
            tr("Панель приборов", "Dashboard"),
            onBack,
            batteryVoltage,
            connectionStatus,
            isDemoMode
        )

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Every status other than CONNECTED shows the banner, so a partly connected or
            // connecting state also offers the connect and demo actions.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }

            // Progress is a plain ratio with no clamping, so the gauge component receives values
            // above 1. For example, 3500 rpm gives 0.5 and 8000 rpm gives about 1.14. The speed
            // and coolant arcs and their colour thresholds use the raw sensor value, not the
            // unit-converted text, so switching units changes only the number shown.
            val gauges = listOf(
                GaugeSpec(
                    title = tr("Тахометр", "Tachometer"),
                    valueText = String.format(Locale.US, "%.0f", rpm),
                    unit = tr("об/мин", "rpm"),
                    progress = (rpm / 7000.0).toFloat(),
                    color = if (rpm > 5500) dangerRed else iconCyan
                ),
                GaugeSpec(
                    title = tr("Скорость", "Speed"),
                    valueText = String.format(
                        Locale.US,
                        "%.0f",
                        UnitFormatter.speedValue(units, speed) ?: 0.0
                    ),
                    unit = units.speedUnit.label,
                    progress = (speed / 220.0).toFloat(),
                    color = statusGreen
                ),
                GaugeSpec(
                    title = tr("ОЖ двигателя", "Coolant temp"),
                    valueText = String.format(
                        Locale.US,
                        "%.0f",
                        UnitFormatter.tempValue(units, ect) ?: 0.0
                    ),
                    unit = units.tempUnit.label,
                    progress = (ect / 120.0).toFloat(),
                    color = if (ect > 102.0) dangerRed else statusGreen
                ),
                GaugeSpec(
                    title = tr("Масло CVT", "CVT fluid"),
                    valueText = UnitFormatter.tempValue(units, cvtTemp)
                        ?.let { String.format(Locale.US, "%.0f", it) }
                        ?: "—",
                    unit = units.tempUnit.label,
                    progress = ((cvtTemp ?: 0.0) / 130.0).toFloat(),
                    color = when {
                        // The null case must come first: after it the compiler treats cvtTemp as
                        // non-null, so the comparisons below compile. For example, 110 gives
                        // dangerRed, 95 gives warningAmber and 80 gives iconCyan.
                        cvtTemp == null -> textSecondary
                        cvtTemp > 105.0 -> dangerRed
                        cvtTemp > 90.0 -> warningAmber
                        else -> iconCyan
                    }
                )
            )

            // In landscape all four gauges share one row. In portrait they split into the first
            // two and the last two. Because each box takes weight 1f, the boxes in a row always
            // have equal widths.
            if (isLandscape) {
                GaugeSpecRow(gauges)
            } else {
                GaugeSpecRow(gauges.take(2))
                GaugeSpecRow(gauges.drop(2))
            }

            // The two cards in this row share the width equally through weight 1f.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pressure is formatted separately by UnitFormatter, and the two are joined
                // with " / ". The stepper step is shown unformatted.
                MetricCard(
                    title = tr("Давление CVT (Pri / Sec)", "CVT pressure (Pri / Sec)"),
                    value = "${
                        UnitFormatter.pressure(
                            units,
                            cvtData.primaryPressureMpa
                        )
                    } / " + UnitFormatter.pressure(
                        units,
                        cvtData.secondaryPressureMpa
                    ),
                    subtitle = tr("Шаг: ${cvtData.stepperMotorStep}", "Step: ${cvtData.stepperMotorStep}"),
                    modifier = Modifier.weight(1f)
                )
                // The voltage comes from volt, which uses batteryVoltage only when it is above 1.0
                // and otherwise the adapter's elm_voltage, or 0.0. For example, a battery value of
                // 0.0 and an adapter value of 12.43 show as "12.4 V". The accent turns amber as
                // soon as any current misfire is counted.
                MetricCard(
                    title = tr("Бортсеть / Пропуски", "Electrical / Misfires"),
                    value = String.format(
                        Locale.US,
                        tr("%.1f В", "%.1f V"),
                        volt
                    ),
                    subtitle = tr("Пропуски: ${misfireData.totalCurrent}", "Misfires: ${misfireData.totalCurrent}"),
                    accentColor = if (misfireData.totalCurrent > 0) warningAmber else statusGreen,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // These cards show the sensor's own formattedValue unchanged, and a dash when the
                // id is missing from the map.
                MetricCard(
                    title = tr("Нагрузка двигателя", "Engine load"),
                    value = map["load"]?.formattedValue ?: "—",
                    subtitle = "УОЗ: ${map["ign_adv"]?.formattedValue ?: "—"}",
                    modifier = Modifier.weight(1f)
                )
                MetricCard(
                    title = tr("Топл. корр. STFT B1/B2", "Fuel trim STFT B1/B2"),
                    value = map["stft_b1"]?.formattedValue ?: "—",
                    subtitle = "B2: ${map["stft_b2"]?.formattedValue ?: "—"}",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Lays the given specs side by side, each weighted 1f, so n gauges split the row width into n
 * equal parts. An empty list produces an empty row.
 */
@Composable
private fun GaugeSpecRow(specs: List<GaugeSpec>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        specs.forEach { spec ->
            GaugeBox(
                title = spec.title,
                valueText = spec.valueText,
                unit = spec.unit,
                progress = spec.progress,
                arcColor = spec.color,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Draws one gauge on a rounded, bordered surface. The gauge is always drawn at 144.dp and centred
 * in its box, so on narrow rows the box width, not the gauge size, changes.
 */
@Composable
private fun GaugeBox(
    title: String,
    valueText: String,
    unit: String,
    progress: Float,
    arcColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .background(surfaceDark, RoundedCornerShape(10.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(10.dp))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularAutomotiveGauge(
            title = title,
            valueText = valueText,
            unit = unit,
            progress = progress,
            arcColor = arcColor,
            gaugeSize = 144.dp
        )
    }
}

/**
 * Holds the text, unit, progress and colour already worked out for one gauge, so the row and box
 * code only lays them out and never reads sensor data.
 */
private data class GaugeSpec(
    val title: String,
    val valueText: String,
    val unit: String,
    val progress: Float,
    val color: androidx.compose.ui.graphics.Color
)
