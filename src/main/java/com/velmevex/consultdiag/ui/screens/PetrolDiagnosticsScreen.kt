/*
 * Builds the petrol-engine diagnostics screen from state the caller passes in, and reports every
 * user action back through callback lambdas. The screen keeps one piece of local state,
 * pendingWrite. The idle-rpm step, the timing step and idle air learning do not call their
 * callbacks on tap: a tap stores a PendingWrite, and the callback runs only when the confirmation
 * dialog is confirmed. All other buttons call their callbacks directly. Sensor values are looked
 * up by id to feed the battery verdict and the IAVL checklist, and both are recomputed through
 * PetrolDiagnostics and LearningChecklist on every recomposition.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.LearningChecklist
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.CyanHeader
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
import com.velmevex.consultdiag.ui.components.LiveTelemetryChart
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import java.util.Locale

/** Step of one target-idle press, rpm. */
private const val IDLE_STEP_RPM = 20

/** Step of one ignition-timing press, degrees. */
private const val TIMING_STEP_DEG = 1

/**
 * Диагностика бензинового ДВС: тест подсоса воздуха, готовность мониторов OBD,
 * авто-баланс цилиндров, тест АКБ при пуске, обучение ХХ (IAVL), корректировка ХХ и УОЗ.
 * Записи в ЭБУ выполняются только после подтверждения.
 */
@Composable
fun PetrolDiagnosticsScreen(
    sensors: List<SensorItem>,
    vehicleProfile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    batteryMinV: Double,
    batteryMaxV: Double,
    vacuumIdleSum: Double?,
    vacuum2500Sum: Double?,
    readinessStatus: PetrolDiagnostics.ReadinessStatus?,
    autoPowerBalanceState: AutoPowerBalanceUiState,
    crankResult: BatteryCrankAnalyzer.CrankResult?,
    isRunningCrankTest: Boolean,
    ecuTrimStatus: String,
    onBack: () -> Unit,
    onRequestBluetoothConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onCaptureVacuumIdle: () -> Unit,
    onCaptureVacuum2500: () -> Unit,
    onResetVacuumTest: () -> Unit,
    onRefreshReadiness: () -> Unit,
    onStartAutoPowerBalance: () -> Unit,
    onCancelAutoPowerBalance: () -> Unit,
    onRunBatteryCrankTest: () -> Unit,
    onRunIdleAirLearning: () -> Unit,
    onAdjustTargetIdleRpm: (Int) -> Unit,
    onAdjustIgnitionTiming: (Int) -> Unit
) {
    // Only the CONNECTED status counts as a link. Any other status disables every button that
    // sends something to the car, but the vacuum Reset and the balance Cancel buttons stay usable.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // A null value means no confirmation dialog is showing. Setting any PendingWrite opens the
    // dialog at the bottom of this function. The value is kept with plain remember, so it survives
    // recomposition.
    var pendingWrite by remember { mutableStateOf<PendingWrite?>(null) }
    // Indexes sensors by id. If two sensors share an id, associateBy keeps the last one, and a
    // missing id gives null when looked up.
    val byId = sensors.associateBy { it.id }
    // The value is null when there is no "rpm" sensor. The battery and IAVL sections below each
    // handle that in their own way.
    val rpm = byId["rpm"]?.value

    Column(Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Диагностика ДВС (бензин)", onBack, batteryVoltage, connectionStatus, isDemoMode)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The banner appears only while disconnected and offers both a Bluetooth connection
            // and the demo connection.
            if (!isConnected) {
                NotConnectedBanner(onRequestBluetoothConnect, onConnectDemo)
            }

            // Locale.US forces a dot as the decimal separator whatever the device locale, so
            // displacementL 1.6 is shown as "1.6 л" and never "1,6 л".
            SectionHeaderCard(
                title = vehicleProfile.name,
                subtitle = "Двигатель ${vehicleProfile.engineCode} • ${vehicleProfile.cylinderCount} цил. • " +
                    String.format(Locale.US, "%.1f л", vehicleProfile.displacementL),
                statusText = if (isConnected) "ОНЛАЙН" else "НЕТ СВЯЗИ",
                statusColor = if (isConnected) statusGreen else textSecondary
            )

            // ── Тест подсоса воздуха ────────────────────────────────────────
            PetrolCard("Тест подсоса воздуха (коррекции ХХ / 2500)") {
                Text(
                    "Сумма STFT+LTFT снимается на прогретом ХХ и при 2500 об/мин.",
                    color = textSecondary, fontSize = 12.sp
                )
                // Each sum is formatted with a forced sign and one decimal, so 4.0 shows as "+4.0
                // %" and -2.54 as "-2.5 %". A value not yet captured shows as a dash.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MetricCard(
                        "ХХ", vacuumIdleSum?.let { String.format(Locale.US, "%+.1f %%", it) } ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                    MetricCard(
                        "2500 об/мин", vacuum2500Sum?.let { String.format(Locale.US, "%+.1f %%", it) } ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both capture buttons need a live link, because each one takes a trim reading
                    // from the engine.
                    OutlinedButton(onClick = onCaptureVacuumIdle, enabled = isConnected, modifier = Modifier.weight(1f)) {
                        Text("Замер ХХ", fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = onCaptureVacuum2500, enabled = isConnected, modifier = Modifier.weight(1f)) {
                        Text("Замер 2500", fontSize = 12.sp)
                    }
                    // Reset has no connection check, so stored sums can be cleared while offline.
                    OutlinedButton(onClick = onResetVacuumTest, modifier = Modifier.weight(1f)) {
                        Text("Сброс", fontSize = 12.sp)
                    }
                }
                // The verdict needs both captures. Because both values are parameters, the null
                // checks smart-cast them to Double for analyzeVacuumLeak.
                if (vacuumIdleSum != null && vacuum2500Sum != null) {
                    val result = PetrolDiagnostics.analyzeVacuumLeak(vacuumIdleSum, vacuum2500Sum)
                    // Pairs the verdict text with the colour for its severity, through
                    // severityColor.
                    val advice = TrimAdvice(result.verdictRu, severityColor(result.severity))
                    Text(advice.text, color = advice.color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(result.detailRu, color = textPrimary, fontSize = 12.sp)
                }
            }

            // ── Готовность мониторов ────────────────────────────────────────
            PetrolCard("Готовность мониторов OBD (Mode 01 PID 01)") {
                // Refresh needs the link. Until the caller supplies a ReadinessStatus, only the
                // "not read" hint is shown.
                OutlinedButton(onClick = onRefreshReadiness, enabled = isConnected, modifier = Modifier.fillMaxWidth()) {
                    Text("Обновить готовность")
                }
                if (readinessStatus == null) {
                    Text("Данные не прочитаны.", color = textSecondary, fontSize = 12.sp)
                } else {
                    Text(
                        "MIL: ${if (readinessStatus.milOn) "ГОРИТ" else "не горит"} • DTC: ${readinessStatus.dtcCount}",
                        color = if (readinessStatus.milOn) dangerRed else statusGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                    // Shows one row per monitor in the order the status lists them, with the
                    // monitor name on the left and its state on the right.
                    readinessStatus.monitors.forEach { m ->
                        val (state, color) = when {
                            // Support is checked before readiness, so an unsupported monitor is
                            // always grey, even if its ready flag is set.
                            !m.supported -> "не поддерживается" to textSecondary
                            m.ready -> "готов" to statusGreen
                            else -> "не готов" to warningAmber
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(m.nameRu, color = textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            Text(state, color = color, fontSize = 12.sp)
                        }
                    }
                    // The raw hex line is hidden when the string is empty or only whitespace.
                    if (readinessStatus.rawHex.isNotBlank()) {
                        Text("HEX: ${readinessStatus.rawHex}", color = textSecondary, fontSize = 10.sp)
                    }
                }
            }

            // ── Авто-баланс цилиндров ───────────────────────────────────────
            PetrolCard("Авто-баланс мощности цилиндров") {
                // While a run is active, this shows the cylinder currently cut out, or a dash when
                // activeCylinder is null. Otherwise it shows the test description.
                Text(
                    if (autoPowerBalanceState.isRunning)
                        "Идёт замер: отключён цилиндр №${autoPowerBalanceState.activeCylinder ?: "—"}"
                    else "Поочерёдное отключение цилиндров на ХХ и замер просадки оборотов.",
                    color = if (autoPowerBalanceState.isRunning) warningAmber else textSecondary, fontSize = 12.sp
                )
                // The progress bar has no fixed value and only shows that a run is active. It
                // gives no measure of how far the run has gone.
                if (autoPowerBalanceState.isRunning) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = iconCyan)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Start needs a link and no run in progress, which stops a second run from
                    // starting on top of the first.
                    Button(
                        onClick = onStartAutoPowerBalance,
                        enabled = isConnected && !autoPowerBalanceState.isRunning,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) { Text("Запустить баланс", color = Color.White, fontSize = 12.sp) }
                    // Cancel depends only on isRunning, not on the link, so a run can still be
                    // cancelled after the connection drops.
                    OutlinedButton(
                        onClick = onCancelAutoPowerBalance,
                        enabled = autoPowerBalanceState.isRunning,
                        modifier = Modifier.weight(1f)
                    ) { Text("Отменить баланс", fontSize = 12.sp) }
                }
                // Results are drawn whenever a result exists, even during a new run. The row whose
                // cylinder equals weakestCylinder is shown in red.
                autoPowerBalanceState.result?.let { r ->
                    r.items.forEach { item ->
                        Text(
                            "Цил. №${item.cylinder}: ${item.baselineRpm} → ${item.cutoutRpm} об/мин (просадка ${item.dropRpm})",
                            color = if (item.cylinder == r.weakestCylinder) dangerRed else textPrimary, fontSize = 12.sp
                        )
                    }
                    // The verdict is red when a weakest cylinder was found and green when
                    // weakestCylinder is null.
                    Text(
                        r.verdictRu,
                        color = if (r.weakestCylinder != null) dangerRed else statusGreen,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // ── АКБ и тест пуска ────────────────────────────────────────────
            PetrolCard("АКБ и тест пуска стартером") {
                // The engine counts as running only above 400 rpm. A missing rpm becomes 0.0,
                // which counts as stopped. For example, 750 rpm passes true and 0 rpm passes
                // false.
                val battery = PetrolDiagnostics.analyzeBattery(batteryVoltage, batteryMinV, batteryMaxV, (rpm ?: 0.0) > 400.0)
                Text(battery.verdictRu, color = severityColor(battery.severity), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(battery.detailRu, color = textSecondary, fontSize = 12.sp)
                // The button is disabled while a crank test runs, so a tap cannot start a second
                // one. During the test its label changes to a prompt to start the engine.
                Button(
                    onClick = onRunBatteryCrankTest,
                    enabled = isConnected && !isRunningCrankTest,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) {
                    Text(
                        if (isRunningCrankTest) "Запустите двигатель…" else "Тест АКБ при пуске",
                        color = Color.White
                    )
                }
                // The progress bar runs for as long as isRunningCrankTest is true.
                if (isRunningCrankTest) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = iconCyan)
                }
                // Shows the last crank result even while a new test is running, until the caller
                // replaces it.
                crankResult?.let { c ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Three metrics are shown: the resting voltage, the lowest voltage while
                        // cranking, and the peak after start. Only the minimum card is coloured by
                        // severity, and it also shows the drop.
                        MetricCard("До пуска", String.format(Locale.US, "%.2f В", c.preStartV), modifier = Modifier.weight(1f))
                        MetricCard(
                            "Минимум", String.format(Locale.US, "%.2f В", c.minCrankV),
                            String.format(Locale.US, "просадка %.2f В", c.dropV),
                            modifier = Modifier.weight(1f), valueColor = severityColor(c.severity)
                        )
                        MetricCard("После пуска", String.format(Locale.US, "%.2f В", c.postPeakV), modifier = Modifier.weight(1f))
                    }
                    // Sample voltages are converted to Float for the chart, kept in the order the
                    // samples are stored.
                    LiveTelemetryChart(data = c.samples.map { it.voltageV.toFloat() }, lineColor = severityColor(c.severity))
                    Text(c.verdictRu, color = severityColor(c.severity), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // ── Обучение ХХ (IAVL) ──────────────────────────────────────────
            PetrolCard("Обучение ХХ (IAVL)") {
                // The checklist is rebuilt from the latest sensor values on every recomposition. A
                // missing rpm or speed becomes 0, while ect and tps stay nullable. Conversion with
                // toInt truncates, so 749.9 rpm becomes 749.
                val checklist = LearningChecklist.evaluateIavl(
                    ectC = byId["ect"]?.value,
                    batteryV = batteryVoltage,
                    rpm = rpm?.toInt() ?: 0,
                    speedKmh = byId["speed"]?.value?.toInt() ?: 0,
                    tpsPct = byId["tps"]?.value
                )
                // Each check shows a tick or a cross and its colour on the left, and the measured
                // value on the right.
                checklist.checks.forEach { c ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(
                            (if (c.passed) "✓ " else "✗ ") + c.titleRu,
                            color = if (c.passed) statusGreen else dangerRed, fontSize = 12.sp, modifier = Modifier.weight(1f)
                        )
                        Text(c.actualText, color = textSecondary, fontSize = 12.sp)
                    }
                }
                // Tapping only queues the IdleLearning request. Learning starts only from the
                // dialog's confirm action, and the button is enabled only while connected and
                // while every check passes.
                Button(
                    onClick = { pendingWrite = PendingWrite.IdleLearning },
                    enabled = isConnected && checklist.allReady,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text("Запустить обучение ХХ", color = Color.White) }
            }

            // ── Корректировка ХХ и УОЗ ──────────────────────────────────────
            PetrolCard("Корректировка ХХ и УОЗ") {
                Text("Целевые обороты ХХ", color = textPrimary, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tap queues one step of -20 or +20 rpm. The value sent to the callback
                    // is that step, not a target rpm, so two confirmed taps of +20 ask for +40 in
                    // total.
                    OutlinedButton(
                        onClick = { pendingWrite = PendingWrite.Idle(-IDLE_STEP_RPM) },
                        enabled = isConnected, modifier = Modifier.weight(1f)
                    ) { Text("ХХ −$IDLE_STEP_RPM об/мин", fontSize = 12.sp) }
                    OutlinedButton(
                        onClick = { pendingWrite = PendingWrite.Idle(IDLE_STEP_RPM) },
                        enabled = isConnected, modifier = Modifier.weight(1f)
                    ) { Text("ХХ +$IDLE_STEP_RPM об/мин", fontSize = 12.sp) }
                }
                Text("Угол опережения зажигания", color = textPrimary, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Timing steps work the same way, one degree per confirmed tap, passed to the
                    // callback as -1 or +1.
                    OutlinedButton(
                        onClick = { pendingWrite = PendingWrite.Timing(-TIMING_STEP_DEG) },
                        enabled = isConnected, modifier = Modifier.weight(1f)
                    ) { Text("УОЗ −$TIMING_STEP_DEG°", fontSize = 12.sp) }
                    OutlinedButton(
                        onClick = { pendingWrite = PendingWrite.Timing(TIMING_STEP_DEG) },
                        enabled = isConnected, modifier = Modifier.weight(1f)
                    ) { Text("УОЗ +$TIMING_STEP_DEG°", fontSize = 12.sp) }
                }
                // The status text turns red only when it starts with "Ошибка". A blank status
                // shows as a dash.
                Text(
                    "Статус ЭБУ: ${ecuTrimStatus.ifBlank { "—" }}",
                    color = if (ecuTrimStatus.startsWith("Ошибка")) dangerRed else textSecondary, fontSize = 12.sp
                )
            }
        }
    }

    // The dialog is shown whenever a write is pending. A "+" is added only for positive deltas,
    // because negative numbers already carry their minus: a delta of 20 reads "+20 об/мин" and -20
    // reads "-20 об/мин".
    pendingWrite?.let { write ->
        val (title, message) = when (write) {
            is PendingWrite.Idle -> "Изменить обороты ХХ" to
                "Сместить целевые обороты ХХ на ${if (write.delta > 0) "+" else ""}${write.delta} об/мин? Команда будет записана в ЭБУ."
            is PendingWrite.Timing -> "Изменить УОЗ" to
                "Сместить угол опережения зажигания на ${if (write.delta > 0) "+" else ""}${write.delta}°? Команда будет записана в ЭБУ."
            // The idle learning message asks the driver to leave the accelerator pedal alone and
            // to turn off the headlights, air conditioning and heating before starting.
            PendingWrite.IdleLearning -> "Обучение ХХ (IAVL)" to
                "Запустить обучение объёма воздуха ХХ? Не трогайте педаль газа, выключите фары, кондиционер и обогрев."
        }
        // Confirming clears pendingWrite first, which closes the dialog, and then calls the
        // matching callback with the delta captured in write. Dismissing only clears the request
        // and calls nothing.
        SafetyConfirmDialog(
            title = title,
            message = message,
            confirmText = "Выполнить",
            isDanger = true,
            onConfirm = {
                pendingWrite = null
                when (write) {
                    is PendingWrite.Idle -> onAdjustTargetIdleRpm(write.delta)
                    is PendingWrite.Timing -> onAdjustIgnitionTiming(write.delta)
                    // The third case, IdleLearning, takes no argument and starts the learning
                    // procedure through its callback.
                    PendingWrite.IdleLearning -> onRunIdleAirLearning()
                }
            },
            onDismiss = { pendingWrite = null }
        )
    }
}

/**
 * Shared container for every section: a rounded, bordered card with a bold title, and the content
 * is placed below it in a column with 8 dp spacing.
 */
@Composable
private fun PetrolCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Content runs inside the card's ColumnScope, so sections can place their own Rows and
        // other children directly.
        content()
    }
}

/** 0 ok → green, 1 warn → amber, 2 fault → red. */
private fun severityColor(severity: Int): Color = when (severity) {
    0 -> statusGreen
    // Any value other than 0 or 1 falls through to red, including negative values and values above
    // 2.
    1 -> warningAmber
    else -> dangerRed
}
