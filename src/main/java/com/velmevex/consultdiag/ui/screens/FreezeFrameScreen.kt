/*
 * Shows one stored fault snapshot of engine conditions for the chosen control module, with the
 * module picker, the metric cards and a refresh button stacked in a scrolling column. The caller
 * owns all the data and the module selection. The screen only renders what it receives and passes
 * taps back through callbacks, so it keeps no state beyond its scroll positions. A refresh runs on
 * its own once the link reports CONNECTED, and can also be asked for by hand only while that
 * holds.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.UnitFormatter
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SectionHeaderCard

import java.util.Locale

/**
 * Stateless composable. Every value and the selected module come from the caller, and every action
 * goes back through a lambda, so the display changes only when the caller recomposes it with new
 * arguments.
 */
@Composable
fun FreezeFrameScreen(
    freezeFrame: FreezeFrameData,
    selectedModule: EcuModule = EcuModule.ECM,
    onSelectModule: (EcuModule) -> Unit = {},
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    units: UnitPreferences,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Keyed on connectionStatus, so the effect runs on first composition and again on each change
    // of status, but not on recompositions with the same status. Opening the screen while already
    // connected fetches once on entry, and a later switch to CONNECTED fetches again.
    LaunchedEffect(connectionStatus) {
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            onRefresh()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Стоп-кадр (Freeze Frame)", onBack, batteryVoltage, connectionStatus, isDemoMode)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Any status other than CONNECTED shows the banner, yet the cards below still render
            // whatever freezeFrame currently holds.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }

            // The third line joins the selected module's short name and the snapshot's DTC code
            // with a bullet.
            SectionHeaderCard("Снимок параметров (OBD Mode 02)", "Условия в момент фиксации неисправности",
                "${selectedModule.shortName} • ${freezeFrame.dtcCode}", warningAmber)

            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip per enum entry, in declaration order. A click only reports the module,
                // and the highlight moves only after the caller passes the new selectedModule back
                // in. The horizontal scroll keeps many chips on one line.
                for (m in EcuModule.entries) {
                    FilterChip(
                        selected = selectedModule == m,
                        onClick = { onSelectModule(m) },
                        label = { Text(m.shortName, fontSize = 12.sp, maxLines = 1) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanHeader,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
            Text(
                "Mode 02 поддерживают не все блоки: если снимок пуст — блок не хранит стоп-кадров, это нормально.",
                color = textSecondary, fontSize = 11.sp,
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // RPM is printed as is, with no unit conversion. Speed goes through UnitFormatter
                // as a Double so the user's unit preference applies.
                MetricCard("Обороты двигателя", "${freezeFrame.engineRpm} об/мин", modifier = Modifier.weight(1f))
                MetricCard("Скорость авто", UnitFormatter.speed(units, freezeFrame.speedKmh.toDouble()), modifier = Modifier.weight(1f))
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricCard("Температура ОЖ", UnitFormatter.temp(units, freezeFrame.coolantTempC), modifier = Modifier.weight(1f))
                // Locale.US keeps the decimal point a dot whatever the device locale. The doubled
                // percent sign prints a literal one, so 42.37 becomes "42.4 %".
                MetricCard("Нагрузка двигателя", "%.1f %%".format(Locale.US, freezeFrame.calculatedLoadPercent), modifier = Modifier.weight(1f))
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The plus flag always prints a sign on fuel trims, so 4.0 becomes "+4.0 %" and
                // -3.2 becomes "-3.2 %".
                MetricCard("STFT Блок 1", "%+.1f %%".format(Locale.US, freezeFrame.stftBank1Percent), modifier = Modifier.weight(1f))
                MetricCard("LTFT Блок 1", "%+.1f %%".format(Locale.US, freezeFrame.ltftBank1Percent), modifier = Modifier.weight(1f))
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MetricCard("Впускной воздух (IAT)", UnitFormatter.temp(units, freezeFrame.intakeTempC), modifier = Modifier.weight(1f))
                // This is the voltage recorded in the snapshot, not the live batteryVoltage shown
                // in the top bar. Two decimals turn 13.8 into "13.80 В".
                MetricCard("Напряжение бортсети", "%.2f В".format(Locale.US, freezeFrame.batteryVoltage), modifier = Modifier.weight(1f))
            }

            // The button uses the same onRefresh as the effect above, but is disabled unless
            // connected.
            val isConnected = connectionStatus == ConnectionStatus.CONNECTED
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                enabled = isConnected,
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
            ) {
                Text("Обновить снимок бортовых параметров")
            }
        }
    }
}
