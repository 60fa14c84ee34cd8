/*
 * Renders a bilingual help screen: a fixed list of guide sections shown as an accordion, followed
 * by buttons that open a website, a Telegram support chat, or the activation flow. HELP_SECTIONS
 * supplies Russian and English text for each section. HelpScreen picks one text of each pair
 * through tr, using the current app language read from LocalAppLanguage. A single remembered index
 * decides which section is expanded, so at most one body is visible at a time. Connection, battery
 * and demo-mode values only pass through to the top bar, and back and activation navigation go to
 * the caller's callbacks.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.tr

/**
 * Fixed content for the accordion, built once when the file loads. A section's list position is
 * its identity: HelpScreen stores the expanded section as this index, so index 0 is open on first
 * display, and reordering the entries changes which one starts expanded. The first two positional
 * arguments are read back as titleRu and titleEn. Each body is a set of bullet lines joined with
 * newlines, which the body Text renders as separate lines.
 */
private val HELP_SECTIONS = listOf(
    HelpSection(
        "1. Быстрый старт, профили подключения и ELM327",
        "1. Quick Start, Connection Profiles & ELM327",
        bodyRu = "• Используйте качественный ELM327 v1.5 на оригинальном чипе PIC18F25K80 (дешёвые v2.1 часто обрезают длинные CAN-пакеты Consult III).\n" +
                "• Выберите свой автомобиль в «Настройки → Профиль автомобиля и подключения» — профили подключения предоставят вам дополнительные возможности (особенно для автомобилей Toyota, Mitsubishi, GM, Opel, Vauxhall, Chevrolet, Nissan, Infiniti, Renault, Hyundai, Kia, Mazda).\n" +
                "• Поддерживаются: Bluetooth Classic, Bluetooth LE, Wi-Fi (192.168.0.10:35000) и проводной USB-OTG.\n" +
                "• Для проверки на столе или демонстрации нажмите «Демо-режим» на главном экране.",
        bodyEn = "• Use a genuine ELM327 v1.5 (PIC18F25K80). Cheap v2.1 clones drop Nissan Consult-III multi-frame CAN responses.\n" +
                "• Select your car under Settings -> Vehicle & Connection Profile — connection profiles provide extra capabilities (especially for Toyota, Mitsubishi, GM, Opel, Vauxhall, Chevrolet, Nissan, Infiniti, Renault, Hyundai, Kia, Mazda).\n" +
                "• Supported transports: Bluetooth Classic, BLE, Wi-Fi, and USB-OTG serial.\n" +
                "• Tap 'Demo Mode' on the Home screen to preview live telemetry without hardware."
    ),
    HelpSection(
        "2. Вариатор CVT: давления, старение и статистика",
        "2. CVT Monitor, Aging Counter & Monthly Stats",
        bodyRu = "• На прогретом ХХ (CVTF ≥ 75 °C) нормальное вторичное давление SEC: 0.50–1.50 МПа (на Teana J32 обычно 0.65–0.85 МПа). Падение SEC ниже ~0.45 МПа под нагрузкой — признак износа клапана насоса или утечки.\n" +
                "• «Сброс счётчика старения» выполняется только после замены жидкости NS-2/NS-3 при включённом зажигании (IGN ON) и заглушенном ДВС.\n" +
                "• «Тепловой паспорт» и «Статистика CVT по месяцам» автоматически считают зоны нагрева (<80 / 80–95 / 95–105 / >105 °C), давления, сбои переключений и пробег.",
        bodyEn = "• At warm idle (CVTF ≥ 75 °C), normal secondary pressure (SEC) is 0.50–1.50 MPa (~0.65–0.85 MPa typical on J32). Drops below 0.45 MPa under load indicate pump valve wear.\n" +
                "• Reset the CVTF deterioration counter only after fresh NS-2/NS-3 fluid replacement with IGN ON and engine OFF.\n" +
                "• Monthly CVT Stats automatically tracks heat zones, pressures by regime, shift anomalies, mileage, and CVTF aging."
    ),
    HelpSection(
        "3. Двигатель: обучение ХХ (IAVL), ХХ и УОЗ",
        "3. Engine: IAVL Relearn, Idle RPM & Timing Trim",
        bodyRu = "• Перед запуском «Обучения ХХ (IAVL)» проверьте 5 зелёных условий: ОЖ 70–100 °C, АКБ ≥ 12.9 В, скорость 0 км/ч (P/N), ХХ в норме, педаль газа отпущена; фары, кондиционер и обогрев выключены.\n" +
                "• Раздел «Корректировка ХХ и УОЗ» позволяет смещать целевые обороты (-50..+250 об/мин) и базовый угол опережения зажигания (-5..+5°).\n" +
                "• «Эталоны: Норма vs Сейчас» сравнивает live-показания VQ25DE/VQ35DE с допусками Nissan ESM и вашим личным эталоном.",
        bodyEn = "• Before running Idle Air Volume Learning (IAVL), verify all 5 green preconditions: ECT 70–100 °C, Battery ≥ 12.9 V, 0 km/h (P/N), AC/lights OFF.\n" +
                "• Idle RPM & Timing Trim lets you apply Work Support offsets (-50..+250 RPM idle, -5..+5° timing).\n" +
                "• Reference Norms compares live VQ25DE/VQ35DE values against Nissan ESM specs and your saved baseline."
    ),
    HelpSection(
        "4. Газовое оборудование ГБО-4 и синхронный лог",
        "4. LPG (GBO-4 / Digitronic / STAG) Integration",
        bodyRu = "• Подключите второй Bluetooth-адаптер на экране «Настройки → Газовый адаптер (второй)». Поддерживаются Digitronic iQ / STAG (0x73/0xD2).\n" +
                "• На экране «ГБО / GasPro» в реальном времени объединяются топливные коррекции (STFT/LTFT), пропуски зажигания по цилиндрам, давление редуктора и «Живая карта MAP × мс».\n" +
                "• В «Запись данных CSV» телеметрия ELM327 и GBO-4 пишется синхронно в один файл.",
        bodyEn = "• Connect your secondary Bluetooth LPG adapter under Settings -> LPG / GBO-4 Adapter (Digitronic iQ / STAG 0x73/0xD2).\n" +
                "• The LPG screen combines ECM trims (STFT/LTFT), cylinder misfires, reducer pressure, and live MAP × ms fuel maps.\n" +
                "• CSV Data Log records ELM327 and GBO-4 samples together synchronously."
    ),
    HelpSection(
        "5. Обучение датчиков (положение кузова, IAVL)",
        "5. Sensor Learning & Zero-Point Calibration",
        bodyRu = "• Обучение датчика положения кузова (автокорректор фар / AFS): на экране «Корректор / CAN» зафиксируйте «Покой A» и запустите серию «8× (качание)» для определения живого канала датчика в Вольтах, затем запишите нулевую опорную точку по чек-листу (ровная площадка, пустой авто, зажигание ON, 0 об/мин).\n" +
                "• Программа блокирует отправку команды инициализации в критические блоки (ECM, CVT, ABS, BCM, SRS), защищая от случайного сбоя.\n" +
                "• В «Бензин / ДВС» доступны обучение холостого хода (IAVL) с проверкой 5 обязательных условий ESM и сброс самообучений ECM.",
        bodyEn = "• Ride Height Sensor Learning (AFS / Auto Levelizer): in 'Headlight / CAN', capture 'Rest A' baseline and run '8x Shake Sweep' to pinpoint the live sensor voltage channel, then save the zero-point reference using the checklist (flat ground, unloaded car, IGN ON, 0 RPM).\n" +
                "• Safety protection blocks initialization commands on critical ECUs (ECM, CVT, ABS, BCM, SRS).\n" +
                "• Under Petrol / Engine, Idle Air Volume Learning (IAVL) with 5 ESM readiness checks and ECM self-learning reset are also available."
    ),
    HelpSection(
        "6. Лицензия, бесплатная база и автоактивация",
        "6. Freemium License & Activation",
        bodyRu = "• Базовые функции (подключение ELM327, чтение/сброс DTC, панель приборов, все датчики, графики, терминал) работают БЕСПЛАТНО всегда.\n" +
                "• PRO-функции открыты 30 дней бесплатно после установки, затем требуют активации ключом.\n" +
                "• После оплаты на shop.example нажмите кнопку автоактивации на странице заказа — приложение получит серийник и разблокируется автоматически.",
        bodyEn = "• Free Base (ELM327 connection, DTC scan/clear, Dashboard, All Sensors, Charts, Terminal) works free forever.\n" +
                "• All PRO modules are unlocked for 30 days after installation, then require activation.\n" +
                "• After online checkout on shop.example, tap the auto-activate link or paste your Serial Number in Online Activation."
    )
)

/**
 * Holds no state of its own apart from the expanded-section index; everything else comes from
 * parameters or composition locals. connectionStatus, batteryVoltage and isDemoMode do not affect
 * the help content and are only forwarded to CyanTopBar. onBack and onOpenActivation are invoked
 * as given, so navigation stays with the caller.
 */
@Composable
fun HelpScreen(
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onOpenActivation: () -> Unit
) {
    // Read during composition, so when the app language changes the screen recomposes and every tr
    // call below switches text together.
    val lang = LocalAppLanguage.current
    // Needed by startActivity in the two link buttons.
    val context = LocalContext.current
    // Index into HELP_SECTIONS of the open section, or -1 when every section is collapsed. The
    // initial value of 0 shows the first section expanded. remember keeps the value across
    // recompositions but not across configuration changes or leaving the screen, so it returns to
    // 0 in those cases.
    var expandedIndex by remember { mutableIntStateOf(0) }

    // The outer column fills the screen, so the top bar stays fixed while only the content below
    // it scrolls.
    Column(Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar(tr("Помощь и инструкции", "Help & User Guide", lang), onBack, batteryVoltage, connectionStatus, isDemoMode)
        // weight(1f) gives the scrolling column the height left under the top bar, which bounds it
        // so verticalScroll has a viewport to scroll within. Padding applied after verticalScroll
        // pads the scrolled content rather than the viewport. navigationBarsPadding keeps the last
        // support button above the system navigation bar.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(12.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Hint above the cards, styled like the section bodies with the secondary color and 12
            // sp.
            Text(
                tr(
                    "Выберите интересующий подраздел, чтобы раскрыть подробную инструкцию.",
                    "Tap any section below to expand detailed instructions."
                ),
                color = textSecondary,
                fontSize = 12.sp
            )

            // Each section becomes one card, and idx ties that card to expandedIndex.
            HELP_SECTIONS.forEachIndexed { idx, sec ->
                val isOpen = expandedIndex == idx
                // The whole card is clickable, not just the arrow. Tapping an open card sets -1
                // and collapses it. Tapping a closed card stores its index, which also closes
                // whichever card was open. Example: with index 1 open, tapping the fourth card
                // sets 3, so the second card loses its cyan border and body. clickable comes
                // before padding, so the touch target includes the padded area.
                Column(
                    Modifier.fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, if (isOpen) CyanHeader else dividerColor, RoundedCornerShape(8.dp))
                        .clickable { expandedIndex = if (isOpen) -1 else idx }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // SpaceBetween, together with the weighted title, keeps the arrow at the right
                    // edge of the card.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes long titles wrap within the remaining width instead of
                        // pushing the arrow off the card.
                        Text(
                            tr(sec.titleRu, sec.titleEn, lang),
                            modifier = Modifier.weight(1f),
                            color = if (isOpen) iconCyan else textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Decorative only, with no content description, because the title text
                        // already labels the clickable card. The arrow points up while the body is
                        // shown.
                        Icon(
                            if (isOpen) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            tint = iconCyan
                        )
                    }
                    // The body is composed only for the open section, so collapsed cards contain
                    // just the header row.
                    if (isOpen) {
                        Text(
                            tr(sec.bodyRu, sec.bodyEn, lang),
                            color = textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    }
                }
            }

            // Two actions of equal width: weight(1f) on each button splits the row in half.
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = {
                        runCatching {
                            // runCatching swallows any exception from startActivity, for instance
                            // when no installed app can handle the view intent, so the tap does
                            // nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK lets the launch
                            // work even when the local context is not an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/nissandiag/"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) {
                    // The label is translated, but the link it opens is the same for both
                    // languages.
                    Text(tr("Сайт shop.example", "Open Website", lang), color = Color.White, fontSize = 12.sp)
                }
                // Activation is handed to the caller's callback rather than handled on this
                // screen.
                OutlinedButton(onClick = onOpenActivation, modifier = Modifier.weight(1f)) {
                    Text(tr("Активация / Ключ", "License / Key", lang), color = iconCyan, fontSize = 12.sp)
                }
            }
            // Full-width support button that opens a Telegram chat with the same guarded
            // view-intent pattern as the website button.
            OutlinedButton(
                onClick = {
                    runCatching {
                        // Failures here are swallowed by runCatching as above, so a device without
                        // a browser or Telegram app gets no feedback.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/DiagSupport"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The handle in this label is written separately from the one in the link above,
                // so the two must be edited together.
                Text(tr("Написать в Telegram (@DiagSupport)", "Telegram Support (@DiagSupport)", lang), color = iconCyan, fontSize = 12.sp)
            }
        }
    }
}
