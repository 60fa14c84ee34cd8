/*
 * Renders the ABS/VDC diagnostic screen from one AbsData snapshot plus the vehicle profile,
 * connection status and unit preferences. The screen owns no telemetry and sends every hardware
 * action out through callbacks. The only local state is the flag for the DTC-clear confirmation.
 * Top to bottom it shows the top bar, a connection or no-response notice, a header with an overall
 * status, a two-pane body and a raw HEX debug card. The body holds wheel speeds, chassis metrics,
 * optional UDS channels, the DTC list and action buttons.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.dangerRed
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
import com.velmevex.consultdiag.ui.components.RawHexDebugCard
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import com.velmevex.consultdiag.ui.components.TwoPaneLayout
import java.util.Locale

/**
 * Stateless apart from the clear-dialog flag, so each new AbsData value re-renders the whole
 * screen. onScanAbsLids defaults to a no-op, so callers that omit it still get an enabled LID
 * button that does nothing.
 */
@Composable
fun AbsScreen(
    absData: AbsData,
    profile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onScanAbsDtcs: () -> Unit,
    onClearAbsDtcs: () -> Unit,
    onAutoDetectAbs: () -> Unit,
    onScanAbsLids: () -> Unit = {}
) {
    // Set to true by the reset button and back to false by both dialog actions, so onClearAbsDtcs
    // can only run after the user confirms.
    var showClearDialog by remember { mutableStateOf(false) }
    // Reading LocalConfiguration makes this composable recompose on rotation. Only
    // ORIENTATION_LANDSCAPE selects the landscape arrangement, and any other value falls back to
    // portrait.
    val orientation = LocalConfiguration.current.orientation

    // The top bar sits outside the scrolling column, so it stays pinned while the body scrolls
    // beneath it.
    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Контроль ABS / VDC", onBack, batteryVoltage, connectionStatus, isDemoMode)
        // verticalScroll comes before padding, so the 12 dp inset scrolls with the content. The
        // navigation-bar inset also keeps the last card clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The two notices exclude each other. When disconnected, only the connect banner
            // shows. When connected, the amber warning needs both a recorded update (lastUpdateMs
            // > 0) and isResponding false, so nothing is flagged before the first poll has
            // finished.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            } else if (!absData.isResponding && absData.lastUpdateMs > 0L) {
                // Адаптер подключён, но блок ABS не вернул телеметрию.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(warningAmber.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                        .border(1.dp, warningAmber, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Shows the same TX/RX pair as the header, so the user can see which addresses
                    // went unanswered before trying auto-detection.
                    Text(
                        text = "Блок ABS не вернул телеметрию 2101 по адресу ${profile.addresses.txFor(EcuModule.ABS)}/${profile.addresses.rxFor(EcuModule.ABS)}.",
                        color = warningAmber, fontSize = 12.sp
                    )
                    // Only hands off to onAutoDetectAbs, and any new addresses reach this screen
                    // through the profile on the next recomposition.
                    OutlinedButton(onClick = onAutoDetectAbs) { Text("Определить ABS автоматически") }
                }
            }

            // The status rules are checked in order, so "no response" overrides the DTC check and
            // stale DTCs are not reported as faults. For example, CONNECTED with
            // lastUpdateMs=5000, isResponding=false and two DTCs gives "НЕТ ОТВЕТА". A
            // disconnected adapter with no DTCs and the lamp off still gives "НОРМА".
            SectionHeaderCard(
                title = "Блок ABS / VDC (ESP)",
                subtitle = "CAN TX: ${profile.addresses.txFor(EcuModule.ABS)} / RX: ${profile.addresses.rxFor(EcuModule.ABS)}",
                statusText = when {
                    // Нет телеметрии при живом адаптере — показываем предупреждение, а не "НОРМА".
                    connectionStatus == ConnectionStatus.CONNECTED && absData.lastUpdateMs > 0L && !absData.isResponding -> "НЕТ ОТВЕТА"
                    absData.dtcs.isEmpty() && !absData.absWarningLamp -> "НОРМА"
                    else -> "ОШИБКА"
                },
                statusColor = when {
                    // These branches must mirror the statusText branches one for one, or the
                    // header's text and colour will disagree.
                    connectionStatus == ConnectionStatus.CONNECTED && absData.lastUpdateMs > 0L && !absData.isResponding -> warningAmber
                    absData.dtcs.isEmpty() && !absData.absWarningLamp -> statusGreen
                    else -> dangerRed
                }
            )

            TwoPaneLayout(
                isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE,
                left = {
                    Column(
                        modifier = Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp)).border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The title takes weight 1, so a long unit string in the delta label
                        // shrinks the title rather than pushing the delta off the row.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Датчики скорости колёс", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(8.dp))
                            // The 3.0 threshold is applied to the raw km/h value before unit
                            // conversion, so the warning trips at the same physical speed
                            // difference in any unit. For example, a 4 km/h delta shown in mph is
                            // still amber.
                            val deltaColor = if (absData.maxWheelDeltaKmh > 3.0) warningAmber else statusGreen
                            Text(
                                text = "Разница: ${UnitFormatter.speed(units, absData.maxWheelDeltaKmh, 1)}",
                                color = deltaColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // The wheels form a 2x2 grid, with the front axle on the first row and the
                        // rear on the second. Equal weights give all four boxes the same width.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            WheelSpeedBox("ПЛ (FL)", absData.wheelFlKmh, units, Modifier.weight(1f))
                            WheelSpeedBox("ПП (FR)", absData.wheelFrKmh, units, Modifier.weight(1f))
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            WheelSpeedBox("ЗЛ (RL)", absData.wheelRlKmh, units, Modifier.weight(1f))
                            WheelSpeedBox("ЗП (RR)", absData.wheelRrKmh, units, Modifier.weight(1f))
                        }
                    }

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The stop-lamp flag drives both the subtitle and the accent colour, so a
                        // pressed pedal shows amber next to the pressure reading.
                        MetricCard(
                            title = "Давление в торм. системе",
                            value = UnitFormatter.pressure(units, absData.brakePressureMpa),
                            subtitle = if (absData.stopLampOn) "Педаль тормоза: НАЖАТА" else "Педаль отпущена",
                            accentColor = if (absData.stopLampOn) warningAmber else iconCyan,
                            modifier = Modifier.weight(1f)
                        )
                        // Locale.US forces a dot decimal separator whatever the device locale is,
                        // for example "-12.5°".
                        MetricCard(
                            title = "Угол поворота руля",
                            value = String.format(Locale.US, "%.1f°", absData.steeringAngleDeg),
                            subtitle = "Датчик SAS",
                            modifier = Modifier.weight(1f)
                        )
                    }
                },
                right = {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Yaw is shown to one decimal and lateral G to two, both with a dot
                        // separator.
                        MetricCard(
                            title = "Скорость рыскания",
                            value = String.format(Locale.US, "%.1f °/с", absData.yawRateDegS),
                            subtitle = "Боковое G: ${String.format(Locale.US, "%.2f", absData.lateralG)} g",
                            modifier = Modifier.weight(1f)
                        )
                        // Either lamp being lit is enough to show "АКТИВНА" in red. The pump state
                        // only changes the subtitle.
                        MetricCard(
                            title = "Статус ламп и насоса",
                            value = if (absData.absWarningLamp || absData.vdcWarningLamp) "АКТИВНА" else "Погашены",
                            subtitle = "Насос ABS: ${if (absData.pumpMotorActive) "ВКЛ" else "Выкл"}",
                            accentColor = if (absData.absWarningLamp || absData.vdcWarningLamp) dangerRed else statusGreen,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // Каналы ABS по UDS 22xx: DID 1208 — угол руля, 1213 — датчик давления / G,
                    // 111C — питание модуля ABS.
                    if (absData.udsExtraDids.isNotEmpty() || absData.udsSupplyV != null) {
                        // This card appears only when there are extra DIDs or a supply voltage. A
                        // steering or pressure raw value on its own does not make it visible.
                        Column(
                            modifier = Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp)).border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text("Каналы ABS UDS 22xx (740/760)", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // toShort keeps the low 16 bits as a signed value, scaled by 0.1°. For
                            // example, raw 0x0064 gives +10.0° "влево", and raw 0xFF9C gives -100,
                            // so -10.0° "вправо". Anything within ±0.5° reads as "прямо".
                            absData.udsSteeringRaw?.let { raw ->
                                val deg = raw.toShort() * 0.1
                                val dir = when {
                                    deg > 0.5 -> "влево"
                                    deg < -0.5 -> "вправо"
                                    else -> "прямо"
                                }
                                Text(
                                    text = String.format(Locale.US, "DID 1208 (руль SAS): %+.1f° (%s, raw 0x%04X)", deg, dir, raw),
                                    color = iconCyan, fontSize = 12.sp
                                )
                            }
                            // The raw value is divided by 1000 to get MPa, so raw 1250 shows as
                            // "1.25 МПа". The same number is printed in decimal and hex.
                            absData.udsPressureRaw?.let { raw ->
                                val mpa = raw / 1000.0
                                Text(
                                    text = String.format(Locale.US, "DID 1213 (датчик давления / G): %.2f МПа (raw %d / 0x%04X)", mpa, raw, raw),
                                    color = iconCyan, fontSize = 12.sp
                                )
                            }
                            // The voltage comes from udsSupplyV, while the hex shown beside it is
                            // looked up separately under key "111C". If that key is absent, "--"
                            // is shown.
                            absData.udsSupplyV?.let { v ->
                                val hex = absData.udsExtraDids["111C"] ?: "--"
                                Text(
                                    text = String.format(Locale.US, "DID 111C (питание модуля ABS): %.2f В (0x%s)", v, hex),
                                    color = statusGreen, fontSize = 12.sp
                                )
                            }
                            // Dumps every DID entry as key=value joined by bullets, in the map's
                            // iteration order, using a monospace font so hex widths line up.
                            if (absData.udsExtraDids.isNotEmpty()) {
                                Text(
                                    text = absData.udsExtraDids.entries.joinToString(" • ") { "${it.key}=${it.value}" },
                                    color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth().background(surfaceDark, RoundedCornerShape(8.dp)).border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The count in the title comes from the same list rendered below it, so
                        // the two stay consistent.
                        Text("Ошибки блока ABS / VDC (${absData.dtcs.size})", color = textPrimary, fontWeight = FontWeight.SemiBold)
                        if (absData.dtcs.isEmpty()) {
                            Text("Ошибок датчиков колёс и модулятора ABS не обнаружено.", color = statusGreen, fontSize = 13.sp)
                        } else {
                            // Each DTC gets its own line with code, status and Russian
                            // description. Nothing is grouped or deduplicated here.
                            absData.dtcs.forEach { dtc -> Text("${dtc.code} (${dtc.status}) — ${dtc.descriptionRu}", color = dangerRed, fontSize = 13.sp) }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Both buttons are enabled only while CONNECTED. The reset button does
                            // not clear anything itself; it only opens the confirmation dialog.
                            Button(onClick = onScanAbsDtcs, modifier = Modifier.weight(1f), enabled = connectionStatus == ConnectionStatus.CONNECTED, colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)) { Text("Проверить ABS") }
                            OutlinedButton(onClick = { showClearDialog = true }, modifier = Modifier.weight(1f), enabled = connectionStatus == ConnectionStatus.CONNECTED) { Text("Сброс ошибок") }
                        }
                    }

                    OutlinedButton(onClick = onScanAbsLids, modifier = Modifier.fillMaxWidth(), enabled = connectionStatus == ConnectionStatus.CONNECTED) { Text("Сканировать LID датчиков (даёт обороты каждого колеса)") }
                }
            )

            // Always rendered, even when disconnected, so the last raw ELM327 replies for ABS stay
            // visible for debugging.
            RawHexDebugCard("Отладка HEX (сырые ответы ELM327 — ABS)", absData.rawHex)
        }
    }

    // Placed outside the column so the dialog overlays the whole screen. Confirm closes the dialog
    // first and then calls onClearAbsDtcs; dismiss only closes it.
    if (showClearDialog) {
        SafetyConfirmDialog("Сброс ошибок ABS / VDC", "Удалить коды неисправностей из памяти блока ABS? Сброс следует выполнять только на неподвижном автомобиле.", "Очистить", true, { showClearDialog = false; onClearAbsDtcs() }, { showClearDialog = false })
    }
}

/**
 * The caller's modifier is applied first, so the Row's weight still reaches this box before the
 * background, border and padding are added.
 */
@Composable
private fun WheelSpeedBox(label: String, speedKmh: Double, units: UnitPreferences, modifier: Modifier = Modifier) {
    Box(modifier = modifier.background(surfaceElevated, RoundedCornerShape(6.dp)).border(1.dp, dividerColor, RoundedCornerShape(6.dp)).padding(10.dp)) {
        Column {
            Text(label, color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(2.dp))
            // Formats the km/h value in the user's chosen unit with one decimal, the same
            // formatter and precision the header delta uses.
            Text(UnitFormatter.speed(units, speedKmh, 1), color = iconCyan, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
