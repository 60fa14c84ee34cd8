/*
 * Builds a screen that checks current engine, transmission and battery readings against reference
 * ranges for the vehicle's engine code and against the user's own saved baseline, per driving
 * mode. Sensor values keyed by id are merged with CVT data and battery voltage into one map of
 * comparison keys. ReferenceStandards turns that map into rows, together with the norms for the
 * selected mode and that mode's user baseline, and each row is drawn as a card. The selected mode
 * and the dialog's visibility are local state. Capture and manual save only invoke callbacks, so
 * new baselines appear only after the caller passes an updated userBaselines list.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.SensorItem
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

import java.util.Locale

/**
 * Stateless toward its data: every input arrives as a parameter, and every change leaves through
 * onBack, onCaptureBaseline or onSaveManualBaseline.
 */
@Composable
fun ReferenceStandardsScreen(
    profile: VehicleProfile,
    sensors: List<SensorItem>,
    cvtData: CvtData,
    batteryVoltage: Double,
    userBaselines: List<ReferenceStandards.UserBaseline>,
    connectionStatus: ConnectionStatus,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onCaptureBaseline: (ReferenceStandards.BaselineMode) -> Unit,
    onSaveManualBaseline: (ReferenceStandards.UserBaseline) -> Unit
) {
    // Held with remember, not rememberSaveable, so the chosen mode goes back to PETROL_IDLE
    // whenever the composition is recreated, for example after a configuration change.
    var selectedMode by remember { mutableStateOf(ReferenceStandards.BaselineMode.PETROL_IDLE) }
    var showManualDialog by remember { mutableStateOf(false) }
    // Indexes sensors by id for the lookups below; if two items share an id, associateBy keeps the
    // last one.
    val sensorsMap = remember(sensors) { sensors.associateBy { it.id } }

    // Renames sensor ids to the comparison keys (inj_b1 becomes inj_ms, timing_adv becomes ign)
    // and drops implausible readings to null. Zero or negative CVT rpm, pressures of 0.01 MPa or
    // less and battery voltage of 1.0 V or less all become null, while fluid temperature passes
    // through unfiltered. rpm falls back to cvtData.engineRpm only when the map yields no rpm
    // value. For example, with no rpm sensor and engineRpm 750, rpm becomes 750.0.
    val liveMap = remember(sensors, cvtData, batteryVoltage) {
        mapOf(
            "rpm" to (sensorsMap["rpm"]?.value ?: cvtData.engineRpm.takeIf { it > 0 }?.toDouble()),
            "maf" to sensorsMap["maf"]?.value,
            "inj_ms" to sensorsMap["inj_b1"]?.value,
            "ign" to sensorsMap["timing_adv"]?.value,
            "ltft_b1" to sensorsMap["ltft_b1"]?.value,
            "ltft_b2" to sensorsMap["ltft_b2"]?.value,
            "cvt_sec" to cvtData.secondaryPressureMpa.takeIf { it > 0.01 },
            "cvt_pri" to cvtData.primaryPressureMpa.takeIf { it > 0.01 },
            "cvt_temp" to cvtData.fluidTempC,
            "battery" to batteryVoltage.takeIf { it > 1.0 }
        )
    }

    // Recomputed only when the engine code or the mode changes, not on every sensor update.
    val norms = remember(profile.engineCode, selectedMode) {
        ReferenceStandards.normsForEngine(profile.engineCode, selectedMode)
    }

    // If several baselines share the selected mode, the first one in the list is used. With none,
    // this is null and the dialog fields start empty.
    val userForMode = remember(userBaselines, selectedMode) {
        userBaselines.firstOrNull { it.mode == selectedMode }
    }

    // Null entries are removed before the call, so compare receives only keys that have a reading.
    // For example, battery at 0.5 V becomes null in liveMap and is absent here.
    val compared = remember(norms, liveMap, userForMode) {
        ReferenceStandards.compare(norms, liveMap.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(), userForMode)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
    ) {
        // Stays fixed above the scrolling content, because it sits outside the inner scroll
        // Column.
        CyanTopBar(
            title = "Эталоны: Норма vs Сейчас",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )

        // weight(1f) gives this Column the height left below the top bar. verticalScroll comes
        // before padding, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Двигатель: ${profile.engineCode} • Сравнение текущих показаний с допуском ESM и «Моим эталоном».",
                color = textSecondary,
                fontSize = 12.sp
            )

            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Iterates every mode, and the when has no else branch. Adding a mode to
                // BaselineMode therefore fails to compile until a label is added here.
                ReferenceStandards.BaselineMode.entries.forEach { m ->
                    val label = when (m) {
                        ReferenceStandards.BaselineMode.PETROL_IDLE -> "Бензин ХХ"
                        ReferenceStandards.BaselineMode.GAS_IDLE -> "Газ ХХ"
                        ReferenceStandards.BaselineMode.DRIVE_STOP -> "D + Тормоз"
                        ReferenceStandards.BaselineMode.RPM_2500 -> "2500 об/м"
                    }
                    FilterChip(
                        selected = selectedMode == m,
                        onClick = { selectedMode = m },
                        label = {
                            Text(
                                label,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanHeader,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }

            // Capturing needs a live CONNECTED link, but manual entry stays available in every
            // connection state, including demo mode.
            val canCapture = connectionStatus == ConnectionStatus.CONNECTED
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sends the mode selected at click time; the captured baseline reaches this screen
                // only through userBaselines.
                Button(
                    onClick = { onCaptureBaseline(selectedMode) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                    enabled = canCapture
                ) { Text("Снять эталон", color = Color.White) }

                OutlinedButton(
                    onClick = { showManualDialog = true },
                    modifier = Modifier.weight(1f)
                ) { Text("Задать вручную", color = textSecondary) }
            }

            // One card per compared row, in the order compare returns them. The colour of the live
            // value is picked exhaustively from the row's state.
            compared.forEach { row ->
                val stateColor = when (row.state) {
                    ReferenceStandards.EvalState.OK -> statusGreen
                    ReferenceStandards.EvalState.LOW -> warningAmber
                    ReferenceStandards.EvalState.HIGH -> dangerRed
                    ReferenceStandards.EvalState.UNKNOWN -> textSecondary
                }
                val liveTxt = ReferenceStandards.formatValue(row.liveValue, row.unit)
                val userTxt = ReferenceStandards.formatValue(row.userRefValue, row.unit)
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                // For example, a minimum of 0.5 and a maximum of 1.2 in MPa render as "0.50–1.20
                // MPa".
                val normTxt = String.format(Locale.US, "%.2f–%.2f %s", row.normMin, row.normMax, row.unit)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row title sits at the left and the state-coloured live value at the
                        // right, spread apart by SpaceBetween.
                        Text(row.titleRu, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(liveTxt, color = stateColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Shows the ESM range and the user's reference value side by side, so the
                        // user can read against both at once.
                        Text("Норма ESM: $normTxt", color = textSecondary, fontSize = 11.sp)
                        Text("Мой эталон: $userTxt", color = iconCyan, fontSize = 11.sp)
                    }
                }
            }
        }
    }

    // Composed after the main Column and only while the flag is set. When it closes, the saveable
    // field state below leaves the composition and is discarded.
    if (showManualDialog) {
        // Each field is seeded once from the current mode's baseline, with null shown as empty
        // text. The text survives recreation while the dialog is open. Reopening the dialog seeds
        // the fields again from whatever baseline is current at that moment.
        var manRpm by rememberSaveable { mutableStateOf(userForMode?.rpm?.toString().orEmpty()) }
        var manMaf by rememberSaveable { mutableStateOf(userForMode?.mafGs?.toString().orEmpty()) }
        var manLtft1 by rememberSaveable { mutableStateOf(userForMode?.ltftB1?.toString().orEmpty()) }
        var manLtft2 by rememberSaveable { mutableStateOf(userForMode?.ltftB2?.toString().orEmpty()) }
        var manSec by rememberSaveable { mutableStateOf(userForMode?.cvtSecMpa?.toString().orEmpty()) }
        var manBat by rememberSaveable { mutableStateOf(userForMode?.batteryV?.toString().orEmpty()) }

        // Saving builds a complete baseline for the selected mode and stamps it with the current
        // time. Blank or unparseable fields are saved as null, and "13,8" becomes 13.8. Injection,
        // ignition, primary pressure and fluid temperature have no fields here, so they are copied
        // from the existing baseline and a manual edit does not erase captured values. The dialog
        // closes right after the callback.
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        // Accepts a comma as the decimal separator
                        fun parse(s: String) = s.trim().replace(',', '.').toDoubleOrNull()
                        onSaveManualBaseline(
                            ReferenceStandards.UserBaseline(
                                mode = selectedMode,
                                updatedAt = System.currentTimeMillis(),
                                rpm = parse(manRpm),
                                mafGs = parse(manMaf),
                                injMs = userForMode?.injMs,
                                ignDeg = userForMode?.ignDeg,
                                ltftB1 = parse(manLtft1),
                                ltftB2 = parse(manLtft2),
                                cvtSecMpa = parse(manSec),
                                cvtPriMpa = userForMode?.cvtPriMpa,
                                cvtTempC = userForMode?.cvtTempC,
                                batteryV = parse(manBat)
                            )
                        )
                        showManualDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text("Сохранить", color = Color.White) }
            },
            dismissButton = {
                TextButton(onClick = { showManualDialog = false }) {
                    // Cancelling and dismissing both just hide the dialog, so the typed text is
                    // thrown away and nothing is sent.
                    Text("Отмена", color = textSecondary)
                }
            },
            title = {
                Text("Мой эталон (${selectedMode.titleRu})", color = textPrimary, fontSize = 15.sp)
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Fields hold raw text with no validation or keyboard restriction. A value is
                    // checked only when parsed on save.
                    OutlinedTextField(manRpm, onValueChange = { manRpm = it }, label = { Text("RPM") }, singleLine = true)
                    OutlinedTextField(manMaf, onValueChange = { manMaf = it }, label = { Text("MAF, г/с") }, singleLine = true)
                    OutlinedTextField(manLtft1, onValueChange = { manLtft1 = it }, label = { Text("LTFT B1, %") }, singleLine = true)
                    OutlinedTextField(manLtft2, onValueChange = { manLtft2 = it }, label = { Text("LTFT B2, %") }, singleLine = true)
                    // Only secondary pressure can be edited by hand; primary pressure keeps its
                    // captured value.
                    OutlinedTextField(manSec, onValueChange = { manSec = it }, label = { Text("CVT Secondary, MPa") }, singleLine = true)
                    OutlinedTextField(manBat, onValueChange = { manBat = it }, label = { Text("Battery, V") }, singleLine = true)
                }
            },
            containerColor = surfaceElevated
        )
    }
}
