/*
 * Renders a read-only information screen from values the caller passes in. It shows a top bar, a
 * fixed title card, a card built from the current vehicle profile and adapter details, two cards
 * filled from the global preset, connection-type and home-tile catalogs, and an amber-framed
 * safety notice. AboutCard supplies the shared framed layout, and AboutLine supplies the
 * label-above-value rows placed inside it. The screen keeps no state of its own apart from its
 * scroll position, and going back is left to onBack.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.ConnectionType
import com.velmevex.consultdiag.model.HomeTileCatalog
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.surfaceElevated
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.SectionHeaderCard

/**
 * The parameters are shown exactly as given, so an empty elmVersion or obdProtocol produces a row
 * with a blank value rather than a placeholder.
 */
@Composable
fun AboutScreen(
    vehicleProfile: VehicleProfile,
    adapterConfig: AdapterConfig,
    elmVersion: String,
    obdProtocol: String,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        // The battery, connection and demo values are passed to the top bar for its status
        // display; onBack is the only action this screen offers.
        CyanTopBar("О программе", onBack, batteryVoltage, connectionStatus, isDemoMode)

        // Because padding and navigationBarsPadding come after verticalScroll, they pad the
        // scrolled content, so the last card can scroll clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The version text and badge are fixed literals, not read from build data, so a new
            // release number has to be edited here by hand.
            SectionHeaderCard("NissanDiag", "Версия 3.4.4 (сборка 57) • ELM327 CAN / Consult-III", "v3.4.4", statusGreen)

            AboutCard("Текущая конфигурация") {
                // Brand and name are joined with a colon; for example, brand "A" and name "B" show
                // as "A: B".
                AboutLine("Профиль авто", "${vehicleProfile.brand}: ${vehicleProfile.name}")
                AboutLine("Протокол", vehicleProfile.protocolName)
                AboutLine("Активный протокол ELM", obdProtocol)
                AboutLine("Версия ELM327", elmVersion)
                // btDeviceName is appended in parentheses whatever the connection type is.
                AboutLine("Адаптер", "${adapterConfig.connectionType.displayName} (${adapterConfig.btDeviceName})")
            }

            // These content lambdas are top-level values, so they are created once, not on every
            // recomposition, and they read the global catalogs rather than this screen's
            // parameters.
            AboutCard("Поддерживаемые автомобили и профили подключения", supportedVehiclesContent)
            AboutCard("Функции программы", programFeaturesContent)

            // This card repeats AboutCard's frame but uses an elevated surface, a half-transparent
            // amber border and tighter 4dp spacing so that it stands out.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceElevated, RoundedCornerShape(8.dp))
                    .border(1.dp, warningAmber.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Безопасность", color = warningAmber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Сервисные команды (сброс старения CVTF, обучение ХХ, отключение цилиндров, тесты BCM и сброс DTC) " +
                    "выполняйте только на стоящем автомобиле. Для надёжной работы с многокадровыми пакетами Nissan " +
                    "используйте ELM327 v1.5 на оригинальном чипе PIC18F25K80.",
                    color = textSecondary, fontSize = 12.sp, lineHeight = 17.sp
                )
            }
        }
    }
}

@Composable
private fun AboutCard(title: String, content: @Composable () -> Unit) {
    // Each card fills the width, draws its background and border with the same 8dp rounded shape,
    // and pads its content by 12dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = iconCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = dividerColor)
        // The content is emitted into this same Column, so its rows share the 6dp spacing below
        // the title and divider.
        content()
    }
}

/**
 * Each row is its own small Column, so the smaller secondary label sits directly above the larger
 * primary value.
 */
@Composable
private fun AboutLine(label: String, value: String) = Column(modifier = Modifier.padding(vertical = 2.dp)) {
    Text(label, color = textSecondary, fontSize = 11.sp)
    Text(value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

/** Пресеты автомобилей и поддерживаемые типы подключения адаптера. */
private val supportedVehiclesContent: @Composable () -> Unit = {
    VehiclePresets.all.forEach { preset ->
        AboutLine(preset.brand, preset.name)
    }
    AboutLine("Подключение адаптера", ConnectionType.entries.joinToString(" • ") { it.displayName })
}

/** Разделы программы, как в каталоге плиток главного экрана. */
private val programFeaturesContent: @Composable () -> Unit = {
    Text(
        HomeTileCatalog.all.joinToString("\n") { "• ${it.titleRu}" },
        color = textPrimary, fontSize = 13.sp, lineHeight = 19.sp
    )
}

