/*
 * Draws the SRS airbag section of a diagnostic screen inside the caller's Column. Everything shown
 * depends on three states: the connection status, whether the unit responds, and whether its reply
 * layout is verified. A header card is always drawn. After it, at most one panel appears: an
 * auto-detect prompt when the link is connected but the unit is silent, a caution when the unit
 * replies but its layout is unverified, or a status card when both flags hold. The belt and
 * occupancy metrics are always drawn, but they show a dash until the reply is both present and
 * verified, so decoded fields never come from an unconfirmed reply.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.cyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.SectionHeaderCard

/**
 * Declared on ColumnScope, so it can only be called inside a Column, and its cards stack in that
 * Column; the only action it sends out is onAutoDetectSrs.
 */
@Composable
internal fun ColumnScope.SrsScreenContent(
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
                colors = ButtonDefaults.buttonColors(containerColor = cyanHeader)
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
            label = "Ремень водителя",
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
            label = "Пассажир (OCS / Ремень)",
            value = when {
                // The same gate is split into two branches so the subValue can say which condition
                // failed; for example, responding but unverified shows a dash with "Раскладка не
                // подтверждена" beneath it.
                !srsData.isResponding -> "—"
                !srsData.layoutVerified -> "—"
                srsData.passengerOccupied -> "Занято"
                else -> "Свободно"
            },
            subValue = when {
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
