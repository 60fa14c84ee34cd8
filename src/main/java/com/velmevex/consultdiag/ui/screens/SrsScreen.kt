package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.SrsData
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
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.RawHexDebugCard
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import com.velmevex.consultdiag.ui.components.TwoPaneLayout

import java.util.Locale

/**
 * SRS Airbag diagnostic screen.
 *
 * Shows the squib resistance table, SRS DTCs, and provides a SRS DTC clear button.
 * The clear button shows a confirmation dialog before clearing.
 */
@Composable
fun SrsScreen(
    srsData: SrsData,
    profile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onScanSrsDtcs: () -> Unit,
    onClearSrsDtcs: () -> Unit,
    onAutoDetectSrs: () -> Unit
) {
    // Held only in this composable's state, so the clear request never leaves the screen until the
    // dialog is confirmed; dismissing or leaving the screen drops it.
    var showClearDialog by remember { mutableStateOf(false) }

    // Read from the current configuration, so a rotation recomposes the screen and TwoPaneLayout
    // switches between its one- and two-pane arrangement.
    val isLandscape = LocalConfiguration.current.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE

    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Подушки безопасности (SRS)", onBack, batteryVoltage, connectionStatus, isDemoMode)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The banner appears for every status other than CONNECTED. The action buttons below
            // use the same test, so whenever the banner is visible they are all disabled.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }

            SrsScreenContent(srsData, connectionStatus, profile, onAutoDetectSrs)

            TwoPaneLayout(
                isLandscape = isLandscape,
                left = {
                    // SRS module status and auto-detection
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceDark, RoundedCornerShape(8.dp))
                            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            if (srsData.isResponding) "Блок SRS отвечает" else "Блок SRS не отвечает",
                            color = if (srsData.isResponding) statusGreen else textSecondary,
                            fontSize = 13.sp
                        )
                        // Auto-detection is only offered while connected, the same rule as the
                        // scan and clear buttons.
                        Button(
                            onClick = onAutoDetectSrs,
                            enabled = connectionStatus == ConnectionStatus.CONNECTED,
                            colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Автоопределение SRS") }
                    }
                },
                right = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceDark, RoundedCornerShape(8.dp))
                            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("Сопротивление цепей пиропатронов", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("Нормальный диапазон для Nissan: 1.6 – 3.4 Ом", color = textSecondary, fontSize = 12.sp)
                        HorizontalDivider(color = dividerColor)

                        // No circuits can mean two things. A responding module that does not
                        // report resistance via PID 2101 gets one message; a silent module gets a
                        // waiting message.
                        if (srsData.circuits.isEmpty()) {
                            Text(
                                if (srsData.isResponding) "Данный блок SRS не отдаёт сопротивление цепей через PID 2101 (поддерживает чтение/сброс DTC)." else "Ожидание ответа от блока SRS...",
                                color = textSecondary,
                                fontSize = 13.sp
                            )
                        } else {
                            srsData.circuits.forEach { circuit ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(circuit.nameRu, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                    // The badge colour follows circuit.statusOk alone. The 1.6–3.4
                                    // Ohm range in the caption above is display text and is never
                                    // checked here.
                                    Box(
                                        modifier = Modifier
                                            .background(
                                                (if (circuit.statusOk) statusGreen else dangerRed).copy(alpha = 0.16f),
                                                RoundedCornerShape(4.dp)
                                            )
                                            .padding(horizontal = 8.dp, vertical = 3.dp)
                                    ) {
                                        // Locale.US keeps a dot as the decimal separator even on a
                                        // Russian-locale device, where the default would print a
                                        // comma. For example, 1.63 is shown as "1.6 Ом".
                                        Text(
                                            "%.1f Ом".format(Locale.US, circuit.resistanceOhm),
                                            color = if (circuit.statusOk) statusGreen else dangerRed,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // A divider follows every row, including the last, so the list
                                // always ends with a line.
                                HorizontalDivider(color = dividerColor.copy(alpha = 0.5f))
                            }
                        }
                    }

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceElevated, RoundedCornerShape(8.dp))
                            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The count in the header is srsData.dtcs.size, so it matches the rows
                        // listed below, including when it is 0.
                        Text("Ошибки SRS Airbag (${srsData.dtcs.size})", color = textPrimary, fontWeight = FontWeight.SemiBold)
                        // An empty DTC list is shown in green only when layoutVerified is true;
                        // otherwise it stays amber, because an empty list alone does not confirm
                        // the SRS check.
                        if (srsData.dtcs.isEmpty()) {
                            Text(
                                if (srsData.layoutVerified) "Активных и сохранённых ошибок SRS нет." else "DTC не обнаружены, но полная проверка SRS не подтверждена.",
                                color = if (srsData.layoutVerified) statusGreen else warningAmber,
                                fontSize = 13.sp
                            )
                        } else {
                            // Each code's status is printed as it stands; every listed code is
                            // shown in red whatever its status.
                            srsData.dtcs.forEach { dtc ->
                                Text("${dtc.code} (${dtc.status}) — ${dtc.descriptionRu}", color = dangerRed, fontSize = 13.sp)
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(
                                onClick = onScanSrsDtcs,
                                enabled = connectionStatus == ConnectionStatus.CONNECTED,
                                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                                modifier = Modifier.weight(1f)
                            ) { Text("Считать DTC SRS") }

                            // This button only opens the confirmation dialog; onClearSrsDtcs is
                            // reached solely through the dialog's confirm action.
                            OutlinedButton(
                                onClick = { showClearDialog = true },
                                enabled = connectionStatus == ConnectionStatus.CONNECTED,
                                modifier = Modifier.weight(1f)
                            ) { Text("Сбросить ошибки") }
                        }
                    }
                    RawHexDebugCard("Отладка HEX (сырые ответы ELM327 — SRS)", srsData.rawHex)
                }
            )
        }
    }

    // Drawn after the main Column so the dialog overlays the whole screen. The confirm handler
    // resets the flag first, so the dialog closes before onClearSrsDtcs runs.
    if (showClearDialog) {
        SafetyConfirmDialog(
            title = "Сброс ошибок SRS Airbag",
            message = "Очистка кодов SRS возможна только после устранения физической неисправности (шлейф, разъёмы под сиденьем и т.д.). Продолжить?",
            confirmText = "Очистить SRS",
            isDanger = true,
            onConfirm = { showClearDialog = false; onClearSrsDtcs() },
            onDismiss = { showClearDialog = false }
        )
    }
}

/*
 * Draws the SRS airbag section of a diagnostic screen inside the caller's Column. Everything shown
 * depends on three states: the connection status, whether the unit responds, and whether its reply
 * layout is verified. A header card is always drawn. After it, at most one panel appears: an
 * auto-detect prompt when the link is connected but the unit is silent, a caution when the unit
 * replies but its layout is unverified, or a status card when both flags hold. The belt and
 * occupancy metrics are always drawn, but they show a dash until the reply is both present and
 * verified, so decoded fields never come from an unconfirmed reply.
 */
/**
 * Declared on ColumnScope, so it can only be called inside a Column, and its cards stack in that
 * Column; the only action it sends out is onAutoDetectSrs.
 */
@Composable
private fun ColumnScope.SrsScreenContent(
    srsData: SrsData,
    connectionStatus: ConnectionStatus,
    profile: VehicleProfile,
    onAutoDetectSrs: () -> Unit,
) {

    // When busDescription is blank or whitespace-only, ifBlank swaps in the TX/RX addresses the
    // profile gives for EcuModule.SRS.
    SectionHeaderCard(
        title = "Блок SRS Airbag",
        subtitle = srsData.busDescription.ifBlank {
            "CAN TX: ${profile.addresses.txFor(EcuModule.SRS)} / RX: ${profile.addresses.rxFor(EcuModule.SRS)}"
        },
        statusText = when {
            // The branches are tested top down, so each state hides the ones below it; for
            // example, connected, responding, unverified and systemOk true still gives "НЕ
            // ПОДТВЕРЖДЕНО", because systemOk is only trusted once the layout is verified.
            connectionStatus != ConnectionStatus.CONNECTED -> "ОТКЛ."
            !srsData.isResponding -> "НЕТ ОТВЕТА"
            !srsData.layoutVerified -> "НЕ ПОДТВЕРЖДЕНО"
            srsData.systemOk -> "ИСПРАВНА"
            else -> "ВНИМАНИЕ"
        },
        statusColor = when {
            // Green or red appears only when the unit responds and the layout is verified; both
            // the no-reply and the unverified cases fall through to amber, matching the two middle
            // text branches.
            connectionStatus != ConnectionStatus.CONNECTED -> textSecondary
            srsData.isResponding && srsData.layoutVerified -> if (srsData.systemOk) statusGreen else dangerRed
            else -> warningAmber
        }
    )

    // Requires CONNECTED, so a plain disconnect shows only the header status and not this
    // auto-detect prompt.
    if (connectionStatus == ConnectionStatus.CONNECTED && !srsData.isResponding) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(warningAmber.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .border(1.dp, warningAmber, RoundedCornerShape(8.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Блок SRS Airbag не отвечает на ${srsData.busDescription}",
                color = warningAmber,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "На части Nissan Teana J32 (2008–2010) блок подушек может использовать " +
                    "другой CAN-адрес или линию K-Line (контакт 7). Запустите автопоиск " +
                    "или убедитесь, что зажигание включено.",
                color = textSecondary,
                fontSize = 12.sp,
            )
            // The button only forwards the click to onAutoDetectSrs; no search logic runs in this
            // composable.
            Button(
                onClick = onAutoDetectSrs,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
            ) {
                Text("НАЙТИ БЛОК SRS", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Checks only the srsData flags, not connectionStatus, and is the exact opposite of the
    // verified condition that gates the status card below, so the two never show together.
    if (srsData.isResponding && !srsData.layoutVerified) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(warningAmber.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
                .border(1.dp, warningAmber, RoundedCornerShape(8.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Связь с SRS есть, но раскладка полей не подтверждена",
                color = warningAmber,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Отсутствие DTC не доказывает исправность SRS. Crash Data, лампа, ремни и OCS скрыты, пока ответ блока не совпадает с проверенным шаблоном.",
                color = textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    // Big Status Card
    if (srsData.isResponding && srsData.layoutVerified) {
        // Crash data and lamp state are shown only from a verified layout; the background and
        // border switch between green and red on systemOk.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (srsData.systemOk) statusGreen.copy(alpha = 0.12f) else dangerRed.copy(alpha = 0.14f),
                    RoundedCornerShape(8.dp)
                )
                .border(
                    1.dp,
                    if (srsData.systemOk) statusGreen else dangerRed,
                    RoundedCornerShape(8.dp)
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all width left over after the lamp text, which keeps
            // the lamp label pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (srsData.systemOk) "Система SRS в норме" else "Обнаружены неисправности SRS",
                    color = if (srsData.systemOk) statusGreen else dangerRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // crashDataRecorded is read independently of systemOk, so this line can turn red
                // while the headline above still reports the system as normal.
                Text(
                    text = if (srsData.crashDataRecorded) "ЗАФИКСИРОВАНЫ ДАННЫЕ О СТОЛКНОВЕНИИ (Crash Data)"
                           else "Записи о столкновении (Crash Data) отсутствуют",
                    color = if (srsData.crashDataRecorded) dangerRed else textSecondary,
                    fontSize = 12.sp
                )
            }

            // Lamp colour follows warningLampOn alone: red when lit, green otherwise, whatever
            // systemOk says.
            Text(
                text = "Лампа: ${if (srsData.warningLampOn) "ГОРИТ" else "Погашена"}",
                color = if (srsData.warningLampOn) dangerRed else statusGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The driver value and its colour share one guard: if either flag is false, both fall back
        // to a dash in textSecondary.
        MetricCard(
            title = "Ремень водителя",
            value = when {
                !srsData.isResponding || !srsData.layoutVerified -> "—"
                srsData.driverBeltBuckled -> "Пристёгнут"
                else -> "Не пристёгнут"
            },
            valueColor = when {
                !srsData.isResponding || !srsData.layoutVerified -> textSecondary
                srsData.driverBeltBuckled -> statusGreen
                else -> warningAmber
            },
            modifier = Modifier.weight(1f)
        )
        MetricCard(
            title = "Пассажир (OCS / Ремень)",
            value = when {
                // The same gate is split into two branches so the subValue can say which condition
                // failed; for example, responding but unverified shows a dash with "Раскладка не
                // подтверждена" beneath it.
                !srsData.isResponding -> "—"
                !srsData.layoutVerified -> "—"
                srsData.passengerOccupied -> "Занято"
                else -> "Свободно"
            },
            subtitle = when {
                // Passenger belt state is shown only as secondary text, and only after both checks
                // pass.
                !srsData.isResponding -> "Нет связи с SRS"
                !srsData.layoutVerified -> "Раскладка не подтверждена"
                else -> "Ремень: ${if (srsData.passengerBeltBuckled) "Пристёгнут" else "Отстёгнут"}"
            },
            valueColor = if (srsData.isResponding && srsData.layoutVerified) iconCyan else textSecondary,
            modifier = Modifier.weight(1f)
        )
    }
}
