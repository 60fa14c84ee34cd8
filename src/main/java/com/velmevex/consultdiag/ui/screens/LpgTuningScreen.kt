/*
 * Builds the gas-equipment screen as a scrolling stack of LpgSection cards that the user can fold.
 * Almost all data arrives as parameters, and every action leaves through a callback. The screen's
 * own state is text-field drafts, the fault-code query, the fold flags and the ECM confirmation
 * flag. The live gas reading collected from GasLiveBridge.reading takes precedence over the
 * manually entered pressure and reducer temperature. Number fields are parsed with lpgParse when a
 * save button is pressed, and input that fails goes to onStatusMessage instead of the save
 * callback; drafts that mirror a stored value use it as a remember key, so they refill when the
 * caller's value changes.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.GasAdvisor
import com.velmevex.consultdiag.analysis.GasDtcAdvisor
import com.velmevex.consultdiag.analysis.GasMath
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasMaintenance
import com.velmevex.consultdiag.model.GasManualReadings
import com.velmevex.consultdiag.model.GasRefuel
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTunePhase
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneRecord
import com.velmevex.consultdiag.model.GasTuneSnapshot
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.GasLiveBridge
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
import com.velmevex.consultdiag.ui.components.InfoLine
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * ГБО: режим топлива, советы по живым данным, карта MAP, мастер настройки газа и A/B-сравнение,
 * бюджет, обслуживание, ручные показания и экспорт. Разделы сворачиваются.
 */
@Composable
fun LpgTuningScreen(
    sensors: List<SensorItem>,
    misfireData: MisfireData,
    vehicleProfile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    gasRuntime: GasRuntime,
    gasTune: GasTuneState,
    settings: AppSettings,
    lastReportPath: String?,
    gasRefuels: List<GasRefuel>,
    gasBudget: GasBudgetSummary,
    gasTuneHistory: List<GasTuneRecord>,
    gasBalloonLiters: Double,
    gasManualReadings: GasManualReadings,
    gasLeanThresholdPct: Double,
    gasLeanDurationSec: Int,
    gasTuneSnapshots: List<GasTuneSnapshot>,
    tuneComparison: GasTuneComparison?,
    gasMaintenance: GasMaintenance,
    liveFuelMapBins: List<LiveFuelMapAnalyzer.MapBinSummary>,
    onResetLiveFuelMap: () -> Unit,
    onNavigateBack: () -> Unit,
    onRequestBluetoothConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onNavigateToMisfires: () -> Unit,
    onSetFuelMode: (FuelMode) -> Unit,
    onStartGasTune: () -> Unit,
    onSkipToGasPhase: () -> Unit,
    onCancelGasTune: () -> Unit,
    onExportGasReport: () -> Unit,
    onAddGasCsvMarker: () -> Unit,
    onResetGasFilterCounter: () -> Unit,
    onSetGasFilterInterval: (Double) -> Unit,
    onSetGasPrices: (petrol: Double, gas: Double) -> Unit,
    onAddGasRefuel: (liters: Double, price: Double) -> Unit,
    onDeleteGasRefuel: (Long) -> Unit,
    onSetGasBalloonLiters: (Double) -> Unit,
    onExportGasTuneCsv: () -> Unit,
    onSaveManualGasReadings: (pressure: Double, temperature: Double) -> Unit,
    onSetGasLeanAlert: (pct: Double, sec: Int) -> Unit,
    onSaveTuneSnapshot: () -> Unit,
    onClearTuneSnapshots: () -> Unit,
    onExportGasMapCsv: () -> Unit,
    onSetGasFilterMonths: (Int) -> Unit,
    onResetMisfireSession: () -> Unit,
    onClearEcmSelfLearning: () -> Unit,
    onStatusMessage: (String) -> Unit
) {
    // Gates the ECM reset and the tuning start button; the other actions stay enabled while
    // disconnected.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // Rebuilt on each recomposition; if two sensors share an id, the later one in the list wins.
    val sensorsById = sensors.associateBy { it.id }
    // Each new reading from the bridge recomposes the screen; a null reading makes the advice
    // section fall back to the manual values.
    val gasReading by GasLiveBridge.reading.collectAsState()
    // Remembered, so one formatter is reused across recompositions. Dates follow the device
    // locale, unlike the Locale.US number formats used elsewhere.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // Set by the ECM button and read by the dialog drawn after the main column.
    var confirmClearEcm by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("ГБО: настройка и контроль", onNavigateBack, batteryVoltage, connectionStatus, isDemoMode)
        // weight(1f) gives the scrolling area whatever height the top bar leaves, so the bar stays
        // fixed while the sections scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Shown only while disconnected, offering either a Bluetooth connection or demo mode.
            if (!isConnected) {
                NotConnectedBanner(onConnect = onRequestBluetoothConnect, onConnectDemo = onConnectDemo)
            }

            // ── Режим топлива ─────────────────────────────────────────────
            LpgSection("Режим топлива") {
                // Only the gas mode is highlighted in cyan.
                InfoLine("Сейчас", gasRuntime.mode.labelRu, if (gasRuntime.mode == FuelMode.GAS) iconCyan else textPrimary)
                // A manual override takes priority in the label; without one, autoDetected decides
                // whether "Авто" carries the LTFT note.
                InfoLine(
                    "Выбор режима",
                    gasRuntime.manualOverride?.let { "Вручную: ${it.labelRu}" }
                        ?: if (gasRuntime.autoDetected) "Авто (по коррекциям LTFT)" else "Авто"
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // UNKNOWN asks for automatic detection; PETROL and GAS fix the mode by hand.
                    listOf(
                        FuelMode.UNKNOWN to "Авто",
                        FuelMode.PETROL to FuelMode.PETROL.labelRu,
                        FuelMode.GAS to FuelMode.GAS.labelRu
                    ).forEach { (mode, label) ->
                        val selected = if (mode == FuelMode.UNKNOWN) gasRuntime.manualOverride == null else gasRuntime.manualOverride == mode
                        FilterChip(
                            selected = selected,
                            onClick = { onSetFuelMode(mode) },
                            label = { Text(label, fontSize = 12.sp, maxLines = 1) },
                            modifier = Modifier.weight(1f),
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
                        )
                    }
                }
                // Locale.US keeps a dot as the decimal separator in every figure, whatever the
                // device language.
                InfoLine("Мгновенный расход на газу", String.format(Locale.US, "%.1f л/100 км", gasRuntime.instantGasLPer100))
                InfoLine("Средний расход газ / бензин", String.format(Locale.US, "%.1f / %.1f л/100 км", gasRuntime.avgGasLPer100, gasRuntime.avgPetrolLPer100))
                InfoLine("Пробег газ / бензин", String.format(Locale.US, "%.1f / %.1f км", gasRuntime.gasKm, gasRuntime.petrolKm))
                InfoLine("Израсходовано газ / бензин", String.format(Locale.US, "%.1f / %.1f л", gasRuntime.gasUsedL, gasRuntime.petrolUsedL))
                InfoLine("Стоимость км газ / бензин", String.format(Locale.US, "%.2f / %.2f", gasRuntime.costGasPerKm, gasRuntime.costPetrolPerKm))
                InfoLine("Экономия на 100 км", String.format(Locale.US, "%.0f", gasRuntime.economyPer100Km), statusGreen)
            }

            // ── Советы по живым данным ───────────────────────────────────
            LpgSection("Советы ГБО") {
                // A sensor missing from the list gives null, which shows as "—" and goes to
                // crossDiagnose as null.
                val stftB1 = sensorsById["stft_b1"]?.value
                val ltftB1 = sensorsById["ltft_b1"]?.value
                val stftB2 = sensorsById["stft_b2"]?.value
                val ltftB2 = sensorsById["ltft_b2"]?.value
                val ect = sensorsById["ect"]?.value
                // Live gas-ECU values win; the manual readings stand in when the gas adapter is silent.
                val pressureBar = gasReading?.pressureBar ?: gasManualReadings.pressureBar.takeIf { gasManualReadings.hasPressure }
                val reducerTempC = gasReading?.reducerTempC ?: gasManualReadings.reducerTempC.takeIf { gasManualReadings.hasTemp }
                // Set by the view model once the trim has stayed over the threshold for the set time.
                val leanOnGas = gasRuntime.leanOnGas
                // GasAdvisor takes plain numbers, so an unknown pressure or temperature reaches it
                // as 0.0, while crossDiagnose receives the nullable values.
                val findings = GasAdvisor.evaluate(pressureBar ?: 0.0, reducerTempC ?: 0.0, leanOnGas, gasRuntime.mode)
                val hints = GasDtcAdvisor.crossDiagnose(stftB1, ltftB1, stftB2, ltftB2, ect, pressureBar, reducerTempC)

                // The %+ format always prints a sign, so 4.0 becomes "+4.0"; a missing trim shows
                // "—".
                InfoLine(
                    "Коррекции B1 (STFT / LTFT)",
                    "${stftB1?.let { String.format(Locale.US, "%+.1f", it) } ?: "—"} / ${ltftB1?.let { String.format(Locale.US, "%+.1f", it) } ?: "—"} %"
                )
                InfoLine("Давление газа", pressureBar?.let { String.format(Locale.US, "%.2f бар", it) } ?: "—")
                InfoLine("Температура редуктора", reducerTempC?.let { String.format(Locale.US, "%.0f °C", it) } ?: "—")
                // Red when the view model reports lean running on gas, green otherwise.
                InfoLine("Обеднение на газу", if (leanOnGas) "ДА" else "нет", if (leanOnGas) dangerRed else statusGreen)
                // The all-clear line appears only when neither advisor returned anything.
                if (findings.isEmpty() && hints.isEmpty()) {
                    Text("Замечаний нет.", color = statusGreen, fontSize = 12.sp)
                }
                findings.forEach { f ->
                    val color = if (f.severity >= 2) dangerRed else warningAmber
                    Text(f.title, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(f.detail, color = textSecondary, fontSize = 12.sp)
                }
                // Cross-diagnosis hints are plain strings, each drawn as one bulleted amber line.
                hints.forEach { Text("• $it", color = warningAmber, fontSize = 12.sp) }

                // rememberSaveable keeps the query across configuration changes, but only while
                // the section stays unfolded.
                var faultQuery by rememberSaveable { mutableStateOf("") }
                OutlinedTextField(
                    value = faultQuery,
                    onValueChange = { faultQuery = it },
                    label = { Text("Ошибка газового ЭБУ (код или слово)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The lookup reruns on each recomposition while the query is non-blank; a blank
                // query shows nothing rather than "not found".
                if (faultQuery.isNotBlank()) {
                    val faults = GasDtcAdvisor.lookupControllerFault(faultQuery)
                    if (faults.isEmpty()) {
                        Text("Ничего не найдено.", color = textSecondary, fontSize = 12.sp)
                    }
                    faults.forEach { info ->
                        Text("${info.code}: ${info.titleRu}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("Причины: ${info.causesRu}", color = textSecondary, fontSize = 12.sp)
                        Text("Порядок проверки: ${info.checkOrderRu}", color = textSecondary, fontSize = 12.sp)
                    }
                }
            }

            // ── Порог обеднения ──────────────────────────────────────────
            LpgSection("Предупреждение об обеднении") {
                // Keyed on the stored values, so a change saved by the caller refills the fields,
                // while typing leaves them alone.
                var pctText by remember(gasLeanThresholdPct) { mutableStateOf(lpgNum(gasLeanThresholdPct)) }
                var secText by remember(gasLeanDurationSec) { mutableStateOf(gasLeanDurationSec.toString()) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LpgNumberField(pctText, { pctText = it }, "Порог LTFT, %", Modifier.weight(1f))
                    LpgNumberField(secText, { secText = it }, "Длительность, с", Modifier.weight(1f))
                }
                // Both fields must parse, the duration as an integer, so "5.5" seconds is rejected
                // with a message and nothing is saved.
                OutlinedButton(
                    onClick = {
                        val pct = lpgParse(pctText)
                        val sec = secText.trim().toIntOrNull()
                        if (pct != null && sec != null) onSetGasLeanAlert(pct, sec)
                        else onStatusMessage("Введите порог и длительность числами")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сохранить порог обеднения") }
            }

            // ── Живая карта MAP ───────────────────────────────────────────
            LpgSection("Живая карта MAP × мс") {
                // An empty list shows only the hint and the reset button; otherwise bins are drawn
                // in the order given.
                if (liveFuelMapBins.isEmpty()) {
                    Text("Карта пуста: данные копятся во время езды на бензине и на газу.", color = textSecondary, fontSize = 12.sp)
                }
                liveFuelMapBins.forEach { bin ->
                    val dev = bin.trimDeviationPct
                    Text(bin.mapRangeLabel, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // The gas STFT average is appended only when the bin has one; "%%" in the
                    // format prints a literal percent sign.
                    Text(
                        "Бензин: ${bin.petrolCount} шт, ${lpgMs(bin.petrolAvgMs)} • Газ: ${bin.gasCount} шт, бенз. ${lpgMs(bin.gasAvgPetrolMs)}, газ ${lpgMs(bin.gasAvgGasMs)}" +
                            (bin.gasStftAvgPct?.let { String.format(Locale.US, ", STFT %+.1f %%", it) } ?: ""),
                        color = textSecondary, fontSize = 11.sp
                    )
                    // Colour bands by absolute deviation: above 10 % is red, above 5 % amber,
                    // otherwise green. So -7.3 is amber, and exactly 10.0 is still amber.
                    if (dev != null) {
                        Text(
                            String.format(Locale.US, "Отклонение на газу: %+.1f %%", dev),
                            color = if (abs(dev) > 10.0) dangerRed else if (abs(dev) > 5.0) warningAmber else statusGreen,
                            fontSize = 12.sp
                        )
                    }
                }
                // Resetting is left entirely to the caller; the bins disappear once it passes an
                // empty list.
                OutlinedButton(onClick = onResetLiveFuelMap, modifier = Modifier.fillMaxWidth()) { Text("Сбросить карту") }
            }

            // ── Пропуски и ECM ────────────────────────────────────────────
            LpgSection("Пропуски и самообучение ECM") {
                // Amber as soon as one misfire has been counted in the session.
                InfoLine("Пропуски за сессию", "${misfireData.totalCurrent}", if (misfireData.totalCurrent > 0) warningAmber else statusGreen)
                if (gasRuntime.gasMisfires.isNotEmpty()) {
                    // take trims the per-cylinder list to the vehicle's cylinder count; a shorter
                    // list is shown as it is.
                    InfoLine("На газу по цилиндрам", gasRuntime.gasMisfires.take(vehicleProfile.cylinderCount).joinToString(" "))
                }
                if (gasRuntime.petrolMisfires.isNotEmpty()) {
                    InfoLine("На бензине по цилиндрам", gasRuntime.petrolMisfires.take(vehicleProfile.cylinderCount).joinToString(" "))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onNavigateToMisfires, modifier = Modifier.weight(1f)) { Text("Открыть пропуски") }
                    OutlinedButton(onClick = onResetMisfireSession, modifier = Modifier.weight(1f)) { Text("Сбросить сессию пропусков") }
                }
                // Opens the confirmation dialog instead of clearing directly, and is disabled
                // while disconnected.
                OutlinedButton(
                    onClick = { confirmClearEcm = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected
                ) { Text("Сбросить самообучение ECM") }
            }

            // ── Мастер настройки газа ────────────────────────────────────
            LpgSection("Мастер настройки газа") {
                // Only the two measuring phases count as running; IDLE and DONE both show the
                // start button, so a finished run can be started again.
                val running = gasTune.phase == GasTunePhase.PETROL_BASELINE || gasTune.phase == GasTunePhase.GAS_MEASURE
                InfoLine(
                    "Этап",
                    when (gasTune.phase) {
                        GasTunePhase.IDLE -> "Не запущен"
                        GasTunePhase.PETROL_BASELINE -> "1. Эталон на бензине"
                        GasTunePhase.GAS_MEASURE -> "2. Замер на газу"
                        GasTunePhase.DONE -> "Готово"
                    }
                )
                if (running) {
                    // The lambda form reads gasTune.progress each time the bar is drawn.
                    LinearProgressIndicator(progress = { gasTune.progress }, modifier = Modifier.fillMaxWidth(), color = iconCyan)
                    InfoLine("Осталось", "${gasTune.secondsLeft} с")
                }
                // Sample counts stay visible in every phase, including after the run ends.
                InfoLine("Отсчёты бензин / газ", "${gasTune.petrolSamples} / ${gasTune.gasSamples}")
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!running) {
                        Button(
                            onClick = onStartGasTune,
                            modifier = Modifier.weight(1f),
                            enabled = isConnected,
                            colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                        ) { Text("Начать настройку") }
                    }
                    // Skipping ahead to gas is offered only during the petrol baseline.
                    if (gasTune.phase == GasTunePhase.PETROL_BASELINE) {
                        OutlinedButton(onClick = onSkipToGasPhase, modifier = Modifier.weight(1f)) { Text("Перейти к газу") }
                    }
                    if (running) {
                        OutlinedButton(onClick = onCancelGasTune, modifier = Modifier.weight(1f)) { Text("Отменить настройку") }
                    }
                }
                // One monospace line per cell keeps the columns aligned. Δ uses the same 5 and 10
                // colour bands as the live map, so a Δ of -12.0 is red.
                gasTune.cells.forEach { cell ->
                    Text(
                        String.format(
                            Locale.US,
                            "%s об/мин, %s: бенз %+.1f (%d) • газ %+.1f (%d) • Δ %+.1f",
                            GasMath.rpmBandLabel(cell.rpmBand), GasMath.loadBandLabel(cell.loadBand),
                            cell.petrolLtft, cell.petrolSamples, cell.gasLtft, cell.gasSamples, cell.delta
                        ),
                        color = if (abs(cell.delta) > 10.0) dangerRed else if (abs(cell.delta) > 5.0) warningAmber else textPrimary,
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace
                    )
                }
                // Nothing is shown until the wizard produces a verdict; its colour comes from
                // lpgSeverityColor.
                if (gasTune.verdict.isNotBlank()) {
                    Text(gasTune.verdict, color = lpgSeverityColor(gasTune.severity), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                if (gasTuneHistory.isNotEmpty()) {
                    Text("История настроек", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Records appear in the order the caller supplies, each coloured by its own
                    // severity.
                    gasTuneHistory.forEach { rec ->
                        Text(
                            String.format(Locale.US, "%s • ячеек %d • Δ ср %+.1f %% — %s", dateFormat.format(Date(rec.timestamp)), rec.cells, rec.meanDelta, rec.verdict),
                            color = lpgSeverityColor(rec.severity), fontSize = 11.sp
                        )
                    }
                }
            }

            // ── Снимки и A/B-сравнение ───────────────────────────────────
            LpgSection("Снимки настройки и сравнение A/B") {
                // The count and the list below both come straight from the caller's snapshot list.
                InfoLine("Сохранено снимков", "${gasTuneSnapshots.size}")
                gasTuneSnapshots.forEach { snap ->
                    Text("${dateFormat.format(Date(snap.savedAt))} • ячеек ${snap.cells.size}", color = textSecondary, fontSize = 11.sp)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving a snapshot needs cells from the current tuning; clearing needs at
                    // least one saved snapshot.
                    OutlinedButton(onClick = onSaveTuneSnapshot, modifier = Modifier.weight(1f), enabled = gasTune.cells.isNotEmpty()) {
                        Text("Сохранить снимок")
                    }
                    OutlinedButton(onClick = onClearTuneSnapshots, modifier = Modifier.weight(1f), enabled = gasTuneSnapshots.isNotEmpty()) {
                        Text("Удалить снимки")
                    }
                }
                // The comparison block is absent while the caller passes null; an improvement of
                // exactly 0 is shown in green.
                tuneComparison?.let { cmp ->
                    InfoLine("Средняя Δ до / после", String.format(Locale.US, "%+.1f / %+.1f %%", cmp.meanBefore, cmp.meanAfter))
                    cmp.cells.forEach { c ->
                        Text(
                            String.format(
                                Locale.US,
                                "%s об/мин, %s: %+.1f → %+.1f (%+.1f)",
                                GasMath.rpmBandLabel(c.rpmBand), GasMath.loadBandLabel(c.loadBand), c.beforeDelta, c.afterDelta, c.improvement
                            ),
                            color = if (c.improvement >= 0.0) statusGreen else warningAmber,
                            fontSize = 11.sp, fontFamily = FontFamily.Monospace
                        )
                    }
                    if (cmp.verdict.isNotBlank()) Text(cmp.verdict, color = textPrimary, fontSize = 13.sp)
                }
            }

            // ── Бюджет ────────────────────────────────────────────────────
            LpgSection("Бюджет газа") {
                // These budget figures are only formatted here; every value is computed by the
                // caller.
                InfoLine("Заправок / литров", String.format(Locale.US, "%d / %.1f л", gasBudget.fills, gasBudget.totalLiters))
                InfoLine("Потрачено / средняя цена", String.format(Locale.US, "%.0f / %.2f за л", gasBudget.totalCost, gasBudget.avgPricePerLiter))
                InfoLine("Пробег между заправками", String.format(Locale.US, "%.0f км", gasBudget.distanceKm))
                InfoLine("Фактический расход", String.format(Locale.US, "%.1f л/100 км", gasBudget.actualLPer100))
                InfoLine("Стоимость км на газу факт / оценка", String.format(Locale.US, "%.2f / %.2f", gasBudget.actualCostPerKm, gasBudget.estimatedCostPerKm))
                InfoLine("Экономия на 100 км", String.format(Locale.US, "%.0f", gasBudget.savingsPer100Km), statusGreen)
                InfoLine("В баллоне / запас хода", String.format(Locale.US, "%.0f л / %.0f км", gasBudget.balloonLiters, gasBudget.remainingRangeKm))

                // Keyed on the stored prices, so once the caller stores new prices both fields are
                // refilled from them.
                var petrolPriceText by remember(settings.gasPrices.petrolPerLiter) { mutableStateOf(lpgNum(settings.gasPrices.petrolPerLiter)) }
                var gasPriceText by remember(settings.gasPrices.gasPerLiter) { mutableStateOf(lpgNum(settings.gasPrices.gasPerLiter)) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LpgNumberField(petrolPriceText, { petrolPriceText = it }, "Бензин, цена за л", Modifier.weight(1f))
                    LpgNumberField(gasPriceText, { gasPriceText = it }, "Газ, цена за л", Modifier.weight(1f))
                }
                // Both prices must parse before either is saved.
                OutlinedButton(
                    onClick = {
                        val petrol = lpgParse(petrolPriceText)
                        val gas = lpgParse(gasPriceText)
                        if (petrol != null && gas != null) onSetGasPrices(petrol, gas)
                        else onStatusMessage("Введите цены числами")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сохранить цены") }

                // Uses the same keyed-draft pattern as the prices, for the current balloon
                // contents.
                var balloonText by remember(gasBalloonLiters) { mutableStateOf(lpgNum(gasBalloonLiters)) }
                LpgNumberField(balloonText, { balloonText = it }, "Сейчас в баллоне, л", Modifier.fillMaxWidth())
                OutlinedButton(
                    onClick = {
                        val liters = lpgParse(balloonText)
                        if (liters != null) onSetGasBalloonLiters(liters) else onStatusMessage("Введите объём в литрах")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сохранить остаток в баллоне") }

                Text("Заправки", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // These drafts have no key because they mirror no stored value; they are cleared
                // only after a successful add.
                var refuelLitersText by remember { mutableStateOf("") }
                var refuelPriceText by remember { mutableStateOf("") }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LpgNumberField(refuelLitersText, { refuelLitersText = it }, "Заправлено, л", Modifier.weight(1f))
                    LpgNumberField(refuelPriceText, { refuelPriceText = it }, "Цена за л", Modifier.weight(1f))
                }
                Button(
                    onClick = {
                        val liters = lpgParse(refuelLitersText)
                        if (liters == null || liters <= 0.0) {
                            onStatusMessage("Укажите количество литров")
                        } else {
                            // An empty price takes the current gas price.
                            onAddGasRefuel(liters, lpgParse(refuelPriceText) ?: settings.gasPrices.gasPerLiter)
                            // A rejected entry never reaches this branch, so its typed text stays
                            // in the fields for correction.
                            refuelLitersText = ""
                            refuelPriceText = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text("Добавить заправку") }
                // Newest fill first; sortedByDescending builds a new list and leaves the caller's
                // list untouched.
                gasRefuels.sortedByDescending { it.timestamp }.forEach { refuel ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            String.format(
                                Locale.US, "%s • %.1f л × %.2f • %.0f км",
                                dateFormat.format(Date(refuel.timestamp)), refuel.liters, refuel.pricePerLiter, refuel.odometerKm
                            ),
                            color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f)
                        )
                        // The fill is identified to the caller by its timestamp.
                        OutlinedButton(onClick = { onDeleteGasRefuel(refuel.timestamp) }) { Text("Удалить", fontSize = 11.sp) }
                    }
                }
            }

            // ── Обслуживание ─────────────────────────────────────────────
            LpgSection("Обслуживание ГБО") {
                // Turns red once the caller marks the filter as due.
                InfoLine(
                    "Фильтр: пробег на газу",
                    String.format(Locale.US, "%.0f из %.0f км (осталось %.0f)", gasMaintenance.kmSinceFilter, gasMaintenance.filterIntervalKm, gasMaintenance.remainingKm),
                    if (gasMaintenance.filterDue) dangerRed else textPrimary
                )
                LinearProgressIndicator(
                    progress = { gasMaintenance.filterProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (gasMaintenance.filterDue) dangerRed else iconCyan
                )
                // A null result means the fitting date is unknown, and nextFilterDateMs is then
                // never called; zero or fewer days left turns the line red.
                val daysLeft = gasMaintenance.daysUntilFilterByDate()
                InfoLine(
                    "Замена по дате",
                    if (daysLeft == null) "дата установки неизвестна"
                    else "${dateFormat.format(Date(gasMaintenance.nextFilterDateMs()))} (через $daysLeft дн.)",
                    if (daysLeft != null && daysLeft <= 0) dangerRed else textPrimary
                )
                InfoLine("Всего на газу", String.format(Locale.US, "%.0f км", gasMaintenance.kmOnGasTotal))
                // Only reports the replacement; resetting the counters is the caller's job.
                OutlinedButton(onClick = onResetGasFilterCounter, modifier = Modifier.fillMaxWidth()) { Text("Фильтр заменён") }
                // The kilometre and month intervals are saved by separate buttons, each draft
                // keyed on its own stored value.
                var intervalKmText by remember(gasMaintenance.filterIntervalKm) { mutableStateOf(lpgNum(gasMaintenance.filterIntervalKm)) }
                var intervalMonthsText by remember(gasMaintenance.filterIntervalMonths) { mutableStateOf(gasMaintenance.filterIntervalMonths.toString()) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LpgNumberField(intervalKmText, { intervalKmText = it }, "Интервал, км", Modifier.weight(1f))
                    OutlinedButton(onClick = {
                        val km = lpgParse(intervalKmText)
                        if (km != null) onSetGasFilterInterval(km) else onStatusMessage("Введите интервал в км")
                    }) { Text("Сохранить км") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LpgNumberField(intervalMonthsText, { intervalMonthsText = it }, "Интервал, мес", Modifier.weight(1f))
                    // Months must be a whole number, so "6.5" is rejected.
                    OutlinedButton(onClick = {
                        val months = intervalMonthsText.trim().toIntOrNull()
                        if (months != null) onSetGasFilterMonths(months) else onStatusMessage("Введите интервал в месяцах")
                    }) { Text("Сохранить мес") }
                }
            }

            // ── Ручные показания ─────────────────────────────────────────
            LpgSection("Ручные показания") {
                // The fields start from the stored readings whether or not hasPressure or hasTemp
                // is set.
                var pressureText by remember(gasManualReadings.pressureBar) { mutableStateOf(lpgNum(gasManualReadings.pressureBar)) }
                var tempText by remember(gasManualReadings.reducerTempC) { mutableStateOf(lpgNum(gasManualReadings.reducerTempC)) }
                // A savedAt of 0 counts as never saved, and the line is hidden.
                if (gasManualReadings.savedAt > 0L) {
                    Text("Сохранены: ${dateFormat.format(Date(gasManualReadings.savedAt))}", color = textSecondary, fontSize = 11.sp)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LpgNumberField(pressureText, { pressureText = it }, "Давление газа, бар", Modifier.weight(1f))
                    LpgNumberField(tempText, { tempText = it }, "Редуктор, °C", Modifier.weight(1f))
                }
                // Pressure and temperature are saved together; if either fails to parse, neither
                // is saved.
                OutlinedButton(
                    onClick = {
                        val p = lpgParse(pressureText)
                        val t = lpgParse(tempText)
                        if (p != null && t != null) onSaveManualGasReadings(p, t) else onStatusMessage("Введите давление и температуру числами")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Сохранить показания") }
            }

            // ── Экспорт ──────────────────────────────────────────────────
            LpgSection("Экспорт") {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each export is a single callback; the screen learns a result only through
                    // lastReportPath.
                    OutlinedButton(onClick = onExportGasReport, modifier = Modifier.weight(1f)) { Text("Отчёт ГБО (HTML)") }
                    OutlinedButton(onClick = onExportGasTuneCsv, modifier = Modifier.weight(1f)) { Text("CSV настройки") }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onExportGasMapCsv, modifier = Modifier.weight(1f)) { Text("CSV карты газа") }
                    OutlinedButton(onClick = onAddGasCsvMarker, modifier = Modifier.weight(1f)) { Text("Метка в CSV") }
                }
                // Shown only after the caller reports a non-blank path for the last export.
                if (!lastReportPath.isNullOrBlank()) {
                    Text("Файл: $lastReportPath", color = iconCyan, fontSize = 11.sp)
                }
            }
        }
    }

    // Drawn outside the scrolling column so the dialog covers the whole screen; confirming closes
    // it before the reset is invoked.
    if (confirmClearEcm) {
        SafetyConfirmDialog(
            title = "Сброс самообучения ECM",
            message = "Стереть адаптацию топливных коррекций ECM? Двигатель заново обучится в течение поездки.",
            confirmText = "Сбросить",
            isDanger = true,
            onConfirm = { confirmClearEcm = false; onClearEcmSelfLearning() },
            onDismiss = { confirmClearEcm = false }
        )
    }
}

/** A card whose title row folds and unfolds its content; sections start unfolded. */
@Composable
private fun LpgSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Saved across configuration changes and keyed on title, so a section given a different title
    // starts unfolded again.
    var expanded by rememberSaveable(title) { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The whole title row is the tap target for folding.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(if (expanded) "▲" else "▼", color = textSecondary, fontSize = 12.sp)
        }
        // Folded content leaves the composition, so any state it remembered is dropped, such as
        // drafts, the refuel fields and the fault query. It is rebuilt from the current parameters
        // when the section unfolds.
        if (expanded) content()
    }
}

/**
 * The Decimal keyboard type only changes the keyboard; the text is not filtered, and lpgParse
 * checks it when a save button is pressed.
 */
@Composable
private fun LpgNumberField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier
    )
}

/**
 * 2 and above is red, exactly 1 is amber, and 0 or any negative value is green.
 */
private fun lpgSeverityColor(severity: Int): Color = when {
    severity >= 2 -> dangerRed
    severity == 1 -> warningAmber
    else -> statusGreen
}

/** Accepts a comma as the decimal separator; blank or malformed text gives null. */
private fun lpgParse(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/** 15.0 prints as "15", 15.5 as "15.5". */
private fun lpgNum(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * A null value prints as "—"; any other value gets two decimals, so 3.456 becomes "3.46 мс".
 */
private fun lpgMs(value: Double?): String = value?.let { String.format(Locale.US, "%.2f мс", it) } ?: "—"
