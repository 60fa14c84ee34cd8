/*
 * Draws the CVT monitor as one scrolling column of cards. Every value comes from the parameters,
 * and each tap is passed on to one of the supplied callbacks. Live readings are formatted with
 * UnitFormatter and Locale.US. Baseline deltas are coloured through CvtDeltaColor, and fluid
 * temperature against the voice thresholds. Passport and trip times are split into minutes and
 * seconds by cvtFmtMin. Four remembered flags open dialogs. Clearing CVT faults, resetting the oil
 * counter and idle learning run only from a confirm button, which first lowers its flag. The power
 * balance dialog reports opening from its button and closing through PowerBalanceDispose when its
 * branch leaves composition.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.TripComputerState
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.InfoCard
import com.velmevex.consultdiag.ui.components.InfoLine
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.RawHexDebugCard
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import com.velmevex.consultdiag.ui.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Монитор вариатора: живые данные CVT, эталон и отклонения, термопаспорт, ошибки CVT, источник
 * скорости, голос, маршрутный компьютер, сервисные записи и баланс цилиндров. Всё состояние,
 * кроме флагов диалогов, приходит от вызывающего.
 */
@Composable
fun CvtScreen(
    cvt: CvtData,
    vehicleProfile: VehicleProfile,
    appSettings: AppSettings,
    tripState: TripComputerState,
    disabledCylinders: Set<Int>,
    powerBalanceRpm: Int,
    powerBalanceMinRpm: Int,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    sensors: List<SensorItem>,
    misfireTotalCurrent: Int,
    fuelMode: FuelMode,
    baseline: BaselineSnapshot?,
    cvtThermalSnapshot: CvtThermalPassport.Snapshot?,
    onSaveBaseline: () -> Unit,
    onClearBaseline: () -> Unit,
    onResetCvtThermalPassport: () -> Unit,
    onOpenCvtMonthly: () -> Unit,
    onBack: () -> Unit,
    onRequestBluetoothConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onResetCvtOilCounter: () -> Unit,
    onEngineBrakingChange: (Int) -> Unit,
    onScanCvtDtcs: () -> Unit,
    onClearCvtDtcs: () -> Unit,
    onSpeedSourceChange: (SpeedSource) -> Unit,
    onVoiceAlertsChange: (Boolean) -> Unit,
    onResetTripComputer: () -> Unit,
    onRunIdleAirLearning: () -> Unit,
    onToggleCylinderCutout: (Int) -> Unit,
    onRestoreAllCylinders: () -> Unit,
    onPowerBalanceDialogOpenChange: (Boolean) -> Unit,
    onStatusMessage: (String) -> Unit
) {
    // These flags are held with remember, not a saved state. They return to false whenever the
    // screen leaves composition or is recreated, so no dialog reopens by itself.
    var showClearDtcDialog by remember { mutableStateOf(false) }
    var showOilResetDialog by remember { mutableStateOf(false) }
    var showIdleLearningDialog by remember { mutableStateOf(false) }
    // This flag is mirrored to the caller. The open button sets it together with
    // onPowerBalanceDialogOpenChange(true), and PowerBalanceDispose reports false when the
    // dialog's branch leaves composition.
    var showPowerBalance by remember { mutableStateOf(false) }
    // Any status other than CONNECTED counts as offline. That shows the banner and disables every
    // button that sends a command to the module.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    val units = appSettings.units
    // Used only for the LTFT baseline deltas. If two sensors share an id, associateBy keeps the
    // last one in the list.
    val sensorsById = sensors.associateBy { it.id }
    // A baseline with savedAt 0 is the empty default, not a saved one.
    val savedBaseline = baseline?.takeIf { it.savedAt > 0L }

    // The top bar stays fixed above the content, and only the inner column scrolls.
    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar(tr("Монитор CVT", "CVT Monitor"), onBack, batteryVoltage, connectionStatus, isDemoMode)
        // weight(1f) gives the scrolling column the height left under the top bar. The navigation
        // bar inset is added inside the 12 dp padding, so the last card clears the system bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (!isConnected) {
                // «Подключить» goes through the Bluetooth permission request, «Демо» starts the simulator.
                NotConnectedBanner(onConnect = onRequestBluetoothConnect, onConnectDemo = onConnectDemo)
            }

            // The header shows the CVT generation, the CVT request and response addresses taken
            // from the vehicle profile, and a three-way status.
            SectionHeaderCard(
                title = vehicleProfile.cvtGeneration.displayName,
                subtitle = "CAN TX: ${vehicleProfile.addresses.txFor(EcuModule.CVT)} / RX: ${vehicleProfile.addresses.rxFor(EcuModule.CVT)}",
                statusText = when {
                    // The order of checks matters. A module that is not responding reads NO DATA
                    // even if cvt still holds fault codes. Faults count when either the reported
                    // count is positive or the decoded list is non-empty, so a count without
                    // decoded codes still reads FAULTS.
                    !cvt.isResponding -> tr("НЕТ ДАННЫХ", "NO DATA")
                    cvt.dtcCount > 0 || cvt.dtcs.isNotEmpty() -> tr("ОШИБКИ", "FAULTS")
                    else -> tr("НОРМА", "OK")
                },
                statusColor = when {
                    // The colours follow the same order as the status text: amber for no data, red
                    // for faults, green otherwise.
                    !cvt.isResponding -> warningAmber
                    cvt.dtcCount > 0 || cvt.dtcs.isNotEmpty() -> dangerRed
                    else -> statusGreen
                }
            )

            // ── Живые данные ──────────────────────────────────────────────
            val fluidTemp = cvt.fluidTempC
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The voltage subtitle is dropped when tempSensorVoltage is null, because let then
                // yields null.
                MetricCard(
                    title = tr("Температура масла CVT", "CVT fluid temp"),
                    value = UnitFormatter.temp(units, fluidTemp, 1),
                    subtitle = cvt.tempSensorVoltage?.let { String.format(Locale.US, "%.2f В", it) },
                    modifier = Modifier.weight(1f),
                    accentColor = when {
                        // Danger is tested before warn, so a temperature above both limits is red.
                        // With limits of, say, 90 and 110, a reading of 100 is amber and 115 is
                        // red. A missing reading passes Color.Unspecified as the accent.
                        fluidTemp == null -> Color.Unspecified
                        fluidTemp >= appSettings.voiceThermalDangerC -> dangerRed
                        fluidTemp >= appSettings.voiceThermalWarnC -> warningAmber
                        else -> statusGreen
                    }
                )
                // The actual and target ratios print to three decimals with Locale.US, so the
                // separator is a dot whatever the device locale.
                MetricCard(
                    title = tr("Передаточное число", "Gear ratio"),
                    value = String.format(Locale.US, "%.3f", cvt.gearRatio),
                    subtitle = String.format(Locale.US, tr("Цель %.3f • Передача %d", "Target %.3f • Gear %d"), cvt.targetGearRatio, cvt.virtualGear),
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pressures are held in MPa and converted by UnitFormatter for the chosen units.
                // The session peak is shown under the live value.
                MetricCard(
                    title = tr("Давление PRI", "PRI pressure"),
                    value = UnitFormatter.pressure(units, cvt.primaryPressureMpa),
                    subtitle = tr("Пик ", "Peak ") + UnitFormatter.pressure(units, cvt.peakPrimaryPressureMpa),
                    modifier = Modifier.weight(1f)
                )
                // The SEC card adds the target pressure before the peak, so live, target and peak
                // can be compared in one place.
                MetricCard(
                    title = tr("Давление SEC", "SEC pressure"),
                    value = UnitFormatter.pressure(units, cvt.secondaryPressureMpa),
                    subtitle = tr("Цель ", "Target ") + UnitFormatter.pressure(units, cvt.targetSecondaryPressureMpa) +
                        tr(" • Пик ", " • Peak ") + UnitFormatter.pressure(units, cvt.peakSecondaryPressureMpa),
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both pulley speeds are shown as raw integers, primary first.
                MetricCard(
                    title = tr("Шкивы PRI / SEC", "Pulleys PRI / SEC"),
                    value = "${cvt.primaryPulleyRpm} / ${cvt.secondaryPulleyRpm}",
                    subtitle = tr("об/мин", "rpm"),
                    modifier = Modifier.weight(1f)
                )
                // The duty is rounded to a whole percent, and %% prints a literal percent sign.
                // The subtitle pairs torque converter slip with lock-up solenoid current.
                MetricCard(
                    title = tr("Блокировка (lock-up)", "Lock-up"),
                    value = String.format(Locale.US, "%.0f %%", cvt.lockupDutyPercent),
                    subtitle = String.format(Locale.US, tr("Скольжение ГДТ %d об/мин • %.2f А", "TC slip %d rpm • %.2f A"), cvt.torqueConverterSlipRpm, cvt.lockupSolenoidCurrentA),
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counter is shown against the maximum for this CVT generation. The subtitle
                // is the increase seen during the current session.
                MetricCard(
                    title = tr("Старение масла CVTF", "CVTF deterioration"),
                    value = "${cvt.deteriorationCounter} / ${vehicleProfile.cvtGeneration.maxDeterioration}",
                    subtitle = tr("За сессию +", "This session +") + "${cvt.deteriorationDelta}",
                    modifier = Modifier.weight(1f)
                )
                // Speed is converted to Double for the unit formatter, and engine rpm is appended
                // as a raw integer.
                MetricCard(
                    title = tr("Селектор / скорость", "Selector / speed"),
                    value = cvt.selectorPosition,
                    subtitle = UnitFormatter.speed(units, cvt.vehicleSpeedKmh.toDouble()) + " • ${cvt.engineRpm} " + tr("об/мин", "rpm"),
                    modifier = Modifier.weight(1f)
                )
            }
            InfoCard(tr("Прочие параметры", "Other values")) {
                InfoLine(tr("Линейное давление (цель)", "Line pressure (target)"), UnitFormatter.pressure(units, cvt.targetLinePressureMpa))
                InfoLine(tr("Давление блокировки", "Lock-up pressure"), UnitFormatter.pressure(units, cvt.lockupPressureMpa))
                InfoLine(tr("Шаговый мотор (цель)", "Stepper motor (target)"), "${cvt.stepperMotorStep} (${cvt.targetStepperStep})")
                InfoLine(tr("Ток соленоида линии", "Line solenoid current"), String.format(Locale.US, "%.2f А", cvt.lineSolenoidCurrentA))
                InfoLine(tr("Педаль газа (0–8)", "Accelerator (0–8)"), String.format(Locale.US, "%.1f", cvt.accPedalOpen0To8))
                InfoLine(tr("Тормоз", "Brake"), if (cvt.brakePedalPressed) tr("Нажат", "Pressed") else tr("Отпущен", "Released"))
                InfoLine(tr("Мощность / момент", "Power / torque"), String.format(Locale.US, "%.0f л.с. / %.0f Н·м", cvt.enginePowerHp, cvt.engineTorqueNm))
                InfoLine(tr("ОЖ двигателя", "Engine coolant"), UnitFormatter.temp(units, cvt.coolantTempC))
                InfoLine(tr("Питание CVT", "CVT supply"), String.format(Locale.US, "%.2f В", cvt.cvtSupplyVoltage))
                // This line appears only for profiles with AWD. Other profiles never show
                // awdSolenoidA or awdFrontPercent.
                if (vehicleProfile.hasAwd) {
                    InfoLine(tr("AWD: ток муфты / перед", "AWD: clutch current / front"), String.format(Locale.US, "%.2f А / %d %%", cvt.awdSolenoidA, cvt.awdFrontPercent))
                }
                // The misfire total and fuel mode come from separate parameters, not from cvt.
                InfoLine(tr("Пропуски зажигания (сессия)", "Misfires (session)"), "$misfireTotalCurrent")
                InfoLine(tr("Топливо", "Fuel"), fuelMode.labelRu)
            }

            // ── Эталон и отклонения ───────────────────────────────────────
            InfoCard(tr("Эталон (мой baseline)", "My baseline")) {
                // With no saved baseline only a hint is shown. Otherwise each delta line needs
                // both a current and a saved value.
                if (savedBaseline == null) {
                    Text(
                        tr("Эталон не сохранён. Сохраните его на прогретом исправном вариаторе на ХХ.", "No baseline saved. Save it on a warm, healthy CVT at idle."),
                        color = textSecondary, fontSize = 12.sp
                    )
                } else {
                    // savedAt is read as epoch milliseconds and formatted in the device's default
                    // locale and time zone.
                    Text(
                        tr("Сохранён: ", "Saved: ") + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(savedBaseline.savedAt)),
                        color = textSecondary, fontSize = 12.sp
                    )
                    // Each delta is current minus saved, so a positive value means higher than the
                    // baseline. With the 0.3 MPa limit, +0.45 is amber and −0.7 is red.
                    CvtDeltaLine(tr("Δ PRI, МПа", "Δ PRI, MPa"), cvt.primaryPressureMpa - savedBaseline.priPressMpa, 0.3, "%+.2f")
                    CvtDeltaLine(tr("Δ SEC, МПа", "Δ SEC, MPa"), cvt.secondaryPressureMpa - savedBaseline.secPressMpa, 0.3, "%+.2f")
                    // The temperature delta is skipped when there is no fluid reading. Its limit
                    // is 10 °C, so red starts beyond 20 °C.
                    fluidTemp?.let { CvtDeltaLine(tr("Δ Температура, °C", "Δ Temperature, °C"), it - savedBaseline.cvtTempC, 10.0, "%+.1f") }
                    // The ratio limit of 0.1 makes a drift of 0.15 amber and 0.25 red.
                    CvtDeltaLine(tr("Δ Передаточное число", "Δ Gear ratio"), cvt.gearRatio - savedBaseline.gearRatio, 0.1, "%+.3f")
                    // Fuel trims are read from the sensor list by id, not from cvt. A missing
                    // sensor gives null.
                    val ltftB1 = sensorsById["ltft_b1"]?.value
                    val ltftB2 = sensorsById["ltft_b2"]?.value
                    // The trim line is shown only when both the live and the saved value exist.
                    // With a limit of 5 %, red starts beyond 10.
                    if (ltftB1 != null && savedBaseline.ltftB1 != null) {
                        CvtDeltaLine("Δ LTFT B1, %", ltftB1 - savedBaseline.ltftB1, 5.0, "%+.1f")
                    }
                    if (ltftB2 != null && savedBaseline.ltftB2 != null) {
                        CvtDeltaLine("Δ LTFT B2, %", ltftB2 - savedBaseline.ltftB2, 5.0, "%+.1f")
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving needs a live connection. Clearing only needs a saved baseline, so a
                    // baseline can be removed offline.
                    Button(
                        onClick = onSaveBaseline,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) { Text(tr("Сохранить эталон", "Save baseline")) }
                    OutlinedButton(
                        onClick = onClearBaseline,
                        modifier = Modifier.weight(1f),
                        enabled = savedBaseline != null
                    ) { Text(tr("Удалить эталон", "Clear baseline")) }
                }
            }

            // ── Термопаспорт ──────────────────────────────────────────────
            InfoCard(tr("Термопаспорт масла CVT", "CVT thermal passport")) {
                // A null snapshot falls back to a default Snapshot, so the card still renders
                // every line.
                val passport = cvtThermalSnapshot ?: CvtThermalPassport.Snapshot()
                InfoLine("< 80 °C", cvtFmtMin(passport.under80Sec))
                InfoLine("80–95 °C", cvtFmtMin(passport.zone80To95Sec))
                // The two hot zones are tinted once any time is logged in them: amber for 95–105
                // °C and red above 105 °C.
                InfoLine("95–105 °C", cvtFmtMin(passport.zone95To105Sec), if (passport.zone95To105Sec > 0.0) warningAmber else textPrimary)
                InfoLine("> 105 °C", cvtFmtMin(passport.over105Sec), if (passport.over105Sec > 0.0) dangerRed else textPrimary)
                InfoLine(tr("Всего", "Total"), cvtFmtMin(passport.totalSec))
                InfoLine(tr("Максимум", "Peak"), UnitFormatter.temp(units, passport.maxTempC, 1))
                InfoLine(
                    tr("SEC на горячем (мин / ср)", "Hot SEC (min / avg)"),
                    if (passport.hotSecSampleCount > 0) {
                        // Figures print only when the sample count is positive. A null minimum or
                        // average still prints as 0.00 in that case.
                        String.format(Locale.US, "%.2f / %.2f МПа (%d)", passport.hotSecMinMpa ?: 0.0, passport.hotSecAvgMpa ?: 0.0, passport.hotSecSampleCount)
                    } else "—"
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reset and the monthly view call straight through. They have no confirmation
                    // and do not depend on the connection.
                    OutlinedButton(onClick = onResetCvtThermalPassport, modifier = Modifier.weight(1f)) {
                        Text(tr("Сбросить термопаспорт", "Reset passport"))
                    }
                    OutlinedButton(onClick = onOpenCvtMonthly, modifier = Modifier.weight(1f)) {
                        Text(tr("Статистика по месяцам", "Monthly stats"))
                    }
                }
            }

            // ── Ошибки CVT ────────────────────────────────────────────────
            InfoCard(tr("Ошибки CVT", "CVT faults") + " (${cvt.dtcs.size})") {
                // The card title counts only decoded codes in dtcs, not dtcCount.
                if (cvt.dtcs.isEmpty()) {
                    Text(tr("Ошибок вариатора не обнаружено.", "No CVT faults found."), color = statusGreen, fontSize = 13.sp)
                } else {
                    // Each fault line shows its code, status and Russian description, in the order
                    // of the list.
                    cvt.dtcs.forEach { dtc -> Text("${dtc.code} (${dtc.status}) — ${dtc.descriptionRu}", color = dangerRed, fontSize = 13.sp) }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onScanCvtDtcs,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) { Text(tr("Проверить CVT", "Scan CVT")) }
                    // This button only raises the flag. The codes are cleared from the dialog's
                    // confirm button.
                    OutlinedButton(
                        onClick = { showClearDtcDialog = true },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected
                    ) { Text(tr("Сброс ошибок CVT", "Clear CVT faults")) }
                }
            }

            // ── Маршрутный компьютер ──────────────────────────────────────
            InfoCard(tr("Маршрутный компьютер", "Trip computer")) {
                // Trip figures are printed as tripState gives them, with fixed decimals under
                // Locale.US.
                InfoLine(tr("Пробег", "Distance"), String.format(Locale.US, "%.1f км", tripState.distanceKm))
                InfoLine(tr("Израсходовано", "Fuel used"), String.format(Locale.US, "%.2f л", tripState.usedFuelL))
                InfoLine(tr("Мгновенный расход", "Instant"), String.format(Locale.US, "%.1f л/100 км • %.2f л/ч", tripState.instantLPer100, tripState.fuelRateLPerH))
                InfoLine(tr("Средний расход", "Average"), String.format(Locale.US, "%.1f л/100 км", tripState.avgLPer100))
                InfoLine(tr("Остаток / запас хода", "Fuel left / range"), String.format(Locale.US, "%.1f л / %.0f км", tripState.remainingFuelL, tripState.rangeKm))
                // elapsedSec becomes a Double for cvtFmtMin. Minutes are never rolled into hours,
                // so 3725 s shows as "62 мин 5 с".
                InfoLine(tr("Время в пути", "Elapsed"), cvtFmtMin(tripState.elapsedSec.toDouble()))
                OutlinedButton(onClick = onResetTripComputer, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("Сбросить поездку", "Reset trip"))
                }
            }

            // ── Настройки мониторинга ─────────────────────────────────────
            InfoCard(tr("Источник скорости", "Speed source")) {
                // There is one chip per SpeedSource entry, and the selection is read from
                // appSettings. A tap only asks the caller, and the highlight moves once new
                // settings arrive.
                SpeedSource.entries.forEach { source ->
                    FilterChip(
                        selected = appSettings.speedSource == source,
                        onClick = { onSpeedSourceChange(source) },
                        label = { Text(source.labelRu, fontSize = 12.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
                    )
                }
                // The whole row is the toggle, with the switch role. The Switch gets a null
                // onCheckedChange, so it only displays the state, and every tap reaches
                // onVoiceAlertsChange as one accessible control.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = appSettings.voiceAlertsEnabled,
                            role = Role.Switch,
                            onValueChange = { onVoiceAlertsChange(it) }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(tr("Голосовые предупреждения", "Voice alerts"), color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = appSettings.voiceAlertsEnabled, onCheckedChange = null)
                }
            }

            // ── Сервисные функции ─────────────────────────────────────────
            InfoCard(tr("Сервис CVT", "CVT service")) {
                // The text shows the level as reported by the module, not the last chip tapped.
                Text(
                    tr("Торможение двигателем: уровень ", "Engine braking: level ") + "${cvt.engineBrakingLevel}",
                    color = textPrimary, fontSize = 13.sp
                )
                // A reported level outside −2…+2 leaves no chip selected. Positive levels get an
                // explicit plus sign, while zero and negatives print as plain integers.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The level is a signed byte; the selector offers the usual −2…+2 range.
                    (-2..2).forEach { level ->
                        FilterChip(
                            selected = cvt.engineBrakingLevel == level,
                            onClick = { onEngineBrakingChange(level) },
                            enabled = isConnected,
                            label = { Text(if (level > 0) "+$level" else "$level", fontSize = 12.sp) },
                            modifier = Modifier.weight(1f),
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = CyanHeader, selectedLabelColor = Color.White)
                        )
                    }
                }
                // This button only opens the confirmation. The counter is reset from the dialog.
                OutlinedButton(
                    onClick = { showOilResetDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected
                ) { Text(tr("Сбросить счётчик масла CVT", "Reset CVT oil counter")) }
                // This button also only opens its dialog. Learning starts from the dialog's
                // confirm button.
                OutlinedButton(
                    onClick = { showIdleLearningDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected
                ) { Text(tr("Обучение ХХ (Idle Air Volume Learning)", "Idle air volume learning")) }
                // Opening sets the local flag and tells the caller at once. Closing is never
                // reported by a button here, only through PowerBalanceDispose.
                Button(
                    onClick = {
                        showPowerBalance = true
                        onPowerBalanceDialogOpenChange(true)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected,
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text(tr("Баланс цилиндров", "Power balance")) }
            }

            // The raw hex of the last CVT data is placed last, after all decoded values.
            RawHexDebugCard(tr("Отладка HEX (CVT)", "HEX debug (CVT)"), cvt.rawHex)
        }
    }

    // Each confirm lowers its flag before running its callback, and dismiss only lowers it. The
    // dialog therefore closes after either choice and the action runs once per confirm.
    if (showClearDtcDialog) {
        SafetyConfirmDialog(
            title = tr("Сброс ошибок CVT", "Clear CVT faults"),
            message = tr(
                "Удалить коды неисправностей из памяти блока CVT? Выполняйте только на неподвижном автомобиле.",
                "Delete the fault codes from the CVT module? Only with the vehicle stationary."
            ),
            confirmText = tr("Очистить", "Clear"),
            isDanger = true,
            onConfirm = { showClearDtcDialog = false; onClearCvtDtcs() },
            onDismiss = { showClearDtcDialog = false }
        )
    }

    // The confirm lowers the flag, then calls onResetCvtOilCounter.
    if (showOilResetDialog) {
        SafetyConfirmDialog(
            title = tr("Сброс счётчика масла CVT", "Reset CVT oil counter"),
            message = tr(
                "Обнулить счётчик старения масла CVTF? Делайте это только после замены масла.",
                "Zero the CVTF deterioration counter? Only after a fluid change."
            ),
            confirmText = tr("Сбросить", "Reset"),
            isDanger = true,
            onConfirm = { showOilResetDialog = false; onResetCvtOilCounter() },
            onDismiss = { showOilResetDialog = false }
        )
    }

    // The confirm lowers the flag, then calls onRunIdleAirLearning.
    if (showIdleLearningDialog) {
        SafetyConfirmDialog(
            title = tr("Обучение ХХ (IAVL)", "Idle air volume learning"),
            message = tr(
                "Запустить обучение объёма воздуха ХХ? Не трогайте педаль газа, выключите фары, кондиционер и обогрев.",
                "Run idle air volume learning? Keep off the accelerator; lights, A/C and heater off."
            ),
            confirmText = tr("Выполнить", "Run"),
            isDanger = true,
            onConfirm = { showIdleLearningDialog = false; onRunIdleAirLearning() },
            onDismiss = { showIdleLearningDialog = false }
        )
    }

    // The dialog and its effect exist only while the flag is true. Lowering the flag from
    // onDismissRequest or Close removes the whole branch, which disposes the effect.
    if (showPowerBalance) {
        // Leaving composition (dialog closed or screen left) reports the dialog as closed.
        DisposableEffect(Unit) {
            // Keyed on Unit, the effect starts once each time the dialog opens. It returns
            // PowerBalanceDispose in place of an onDispose block.
            PowerBalanceDispose(onPowerBalanceDialogOpenChange)
        }
        // Tapping outside and Close both only lower the flag. "Restore all" keeps the dialog open
        // so the result can be seen.
        AlertDialog(
            onDismissRequest = { showPowerBalance = false },
            title = { Text(tr("Баланс цилиндров", "Power balance")) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The caller's test rpm and its minimum are shown beside the live engine rpm
                    // from cvt.
                    Text(
                        String.format(
                            Locale.US,
                            tr("Обороты: %d (мин. %d) • сейчас %d об/мин", "RPM: %d (min %d) • now %d rpm"),
                            powerBalanceRpm, powerBalanceMinRpm, cvt.engineRpm
                        ),
                        fontSize = 13.sp
                    )
                    Text(
                        tr("Отключайте по одному цилиндру на ХХ: слабый цилиндр даёт меньшее падение оборотов.", "Cut one cylinder at a time at idle: a weak cylinder gives a smaller RPM drop."),
                        fontSize = 12.sp, color = textSecondary
                    )
                    // Indexes are 0-based; the label shows the cylinder number.
                    for (i in 0 until vehicleProfile.cylinderCount) {
                        // A cylinder is off when its 0-based index is in disabledCylinders. The
                        // toggle passes that same index back to the caller.
                        val disabled = i in disabledCylinders
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                tr("Цилиндр ", "Cylinder ") + "${i + 1}" + if (disabled) tr(" — отключён", " — off") else "",
                                color = if (disabled) warningAmber else textPrimary,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f)
                            )
                            // Green means a tap re-enables the cylinder and red means a tap cuts
                            // it. Every toggle needs a connection.
                            Button(
                                onClick = { onToggleCylinderCutout(i) },
                                enabled = isConnected,
                                colors = ButtonDefaults.buttonColors(containerColor = if (disabled) statusGreen else dangerRed)
                            ) { CylinderCutoutButtonLabel(disabled) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onRestoreAllCylinders, enabled = disabledCylinders.isNotEmpty()) {
                    // Restore all is enabled only while at least one cylinder is cut, and it does
                    // not require a connection.
                    Text(tr("Включить все", "Restore all"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showPowerBalance = false }) { Text(tr("Закрыть", "Close")) }
            }
        )
    }
}

/**
 * Formats a delta with the caller's pattern under Locale.US and colours it through CvtDeltaColor.
 * For example, delta 0.456 with "%+.2f" and warn 0.3 prints "+0.46" in amber.
 */
@Composable
private fun CvtDeltaLine(label: String, delta: Double, warn: Double, format: String) {
    InfoLine(label, String.format(Locale.US, format, delta), CvtDeltaColor(delta, warn))
}

/** Truncates: 125.7 s gives "2 мин 5 с". */
private fun cvtFmtMin(sec: Double): String {
    // Minutes come from truncating division. Under one minute only seconds are shown, so 59.9 s
    // gives "59 с".
    val m = (sec / 60.0).toInt()
    val s = (sec % 60.0).toInt()
    return if (m > 0) "$m мин $s с" else "$s с"
}

/**
 * Declared on RowScope so it can sit directly inside a Button's content lambda, which is a
 * RowScope.
 */
@Composable
internal fun RowScope.CylinderCutoutButtonLabel(disabled: Boolean) {
    // The label names the action a tap performs, so a disabled item reads "Enable" and an enabled
    // one reads "Disable".
    Text(
        text = if (disabled) tr("Включить", "Enable") else tr("Отключить", "Disable"),
        color = Color.White,
        fontSize = 12.sp
    )
}

/** Red beyond twice the warning limit, amber beyond the limit, green otherwise. */
internal object CvtDeltaColor : (Double, Double) -> Color {
    /**
     * abs makes negative deltas colour like positive ones, and strict > keeps exactly-at-limit
     * green: warn 5 gives -12 red, 7 amber, 5 green.
     */
    override fun invoke(value: Double, warn: Double): Color =
        if (abs(value) > 2 * warn) dangerRed else if (abs(value) > warn) warningAmber else statusGreen
}

/**
 * Implements DisposableEffectResult directly so DisposableEffect can return it. On disposal it
 * calls the callback it was built with, passing false.
 */
class PowerBalanceDispose(
    private val onSetPowerBalanceOpen: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, reporting power balance as closed.
        onSetPowerBalanceOpen(false)
    }
}
