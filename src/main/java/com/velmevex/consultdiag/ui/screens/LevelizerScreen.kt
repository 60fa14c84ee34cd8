/*
 * Renders one scrolling screen for finding a headlamp levelizer module on the vehicle bus,
 * choosing it as the target, reading its live data and faults, and running a sensor initialization
 * routine. The composable does no bus work itself. Every action goes out through a callback
 * parameter, and the screen redraws from the scan result, target, snapshot and channel list passed
 * back in. Local Compose state holds only drafts and UI flags: manual address fields, the scan
 * option, the safety checklist, the chosen routine command and the two confirmation dialogs.
 * Writing actions follow a fixed order: a button stores a pending request, a dialog shows it, and
 * only the dialog's confirm button calls onInitializeSensor or onClearDtcs. LevelizerAnalyzer
 * judges whether a target is blocked and whether a command is valid, while the connection status
 * gates the bus actions.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.LevelizerAnalyzer
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.protocol.FullBusScanResult
import com.velmevex.consultdiag.protocol.LevelizerSnapshot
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
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import com.velmevex.consultdiag.ui.tr
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

import java.util.Locale

/**
 * Callers own the scan, target, snapshot and polling flags, and the screen reports intent only
 * through the on* callbacks. onSelectTarget receives the bus type (true for K-Line), the TX
 * address, the RX address and a display label, in that order. onRunFullBusScan receives whether
 * K-Line should also be probed, and onInitializeSensor receives the command string confirmed in
 * the dialog. The OptIn is needed for FlowRow, which lays out the preset chips and the routine
 * chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LevelizerScreen(
    busScanResult: FullBusScanResult?,
    isScanningBus: Boolean,
    target: DiagnosticViewModel.LevelizerTargetConfig?,
    snapshot: LevelizerSnapshot?,
    channels: List<LevelizerAnalyzer.ChannelReading>,
    hasBaseline: Boolean,
    isPolling: Boolean,
    isInitializing: Boolean,
    initResult: String?,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onRunFullBusScan: (Boolean) -> Unit,
    onSelectTarget: (Boolean, String, String, String) -> Unit,
    onReadOnce: () -> Unit,
    onCaptureBaseline: () -> Unit,
    onRunShakeSweep: () -> Unit,
    onClearDtcs: () -> Unit,
    onInitializeSensor: (String) -> Unit,
) {
    // Read once during composition; the click handlers below pass it to the three-argument form of
    // tr because they run outside composition.
    val lang = LocalAppLanguage.current
    // Only CONNECTED counts. Any other status disables scanning, single reads, baseline capture,
    // the sweep, the DTC clear button and initialization, and shows the banner below. Target
    // selection and the manual editor stay usable.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // Used only by the two copy buttons, which replace the clipboard contents with plain text.
    val clipboard = LocalClipboardManager.current

    // Each draft is keyed on its own field of the applied target, so it resets whenever a scan
    // tap, a preset chip or Apply changes that field, and any unapplied typing is lost. For
    // example, picking the 748 preset fills TX with 748. With no target, TX starts empty.
    var manualTx by remember(target?.txHex) { mutableStateOf(target?.txHex.orEmpty()) }
    // Re-initialized whenever the applied target's RX value changes, including a change to an
    // empty value.
    var manualRx by remember(target?.rxHex) { mutableStateOf(target?.rxHex.orEmpty()) }
    // With no applied target the draft bus type defaults to CAN.
    var manualIsKLine by remember(target?.isKLine) { mutableStateOf(target?.isKLine ?: false) }
    // Plain remember with no key: the checkbox starts ticked and keeps its value across
    // recompositions, but not once the screen leaves composition.
    var includeKLineInScan by remember { mutableStateOf(true) }
    // The three checklist flags start unticked and are not keyed on the target, so ticks made for
    // one module stay set after switching targets. Initialization needs all three to be true.
    var condFlat by remember { mutableStateOf(false) }
    var condUnloaded by remember { mutableStateOf(false) }
    var condIgnOn by remember { mutableStateOf(false) }

    // Suggest the first Work Support routine reported by the module, else 310100.
    var initCommandHex by remember(snapshot?.supported31Lids) {
        // Re-seeded whenever the snapshot's supported31Lids list changes by value, which
        // overwrites any command typed into the field; an equal list keeps the edit. Example: lids
        // [0x1A, 0x05] give "311A00", and lid 0x05 alone gives "310500". The `and 0xFF` keeps only
        // the low byte, so %02X always prints exactly two hex digits.
        mutableStateOf(
            snapshot?.supported31Lids?.firstOrNull()?.let { lid ->
                "31%02X00".format(lid and 0xFF)
            } ?: "310100"
        )
    }
    // Non-null only while the initialization confirm dialog is open; it holds the command captured
    // when the run button was tapped.
    var pendingInitCmd by remember { mutableStateOf<String?>(null) }
    // Drives the DTC clear dialog. Only the Clear DTCs button sets it; both dialog buttons and
    // dismissal reset it.
    var showClearConfirm by remember { mutableStateOf(false) }

    // Checked against the applied target, not the draft TX/RX fields. Typing a critical address
    // without pressing Apply leaves the guard unchanged, and pressing Apply re-evaluates it. No
    // target yet (nothing selected) is not blocked; initialization then waits for a target.
    val blockedTarget = target != null && LevelizerAnalyzer.isBlockedFromInitialize(target.txHex, target.isKLine)

    // The outer column keeps the top bar fixed while the inner column scrolls beneath it.
    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        // Battery voltage, connection status and demo state are passed straight through for
        // display in the bar.
        CyanTopBar(
            title = tr(
                "Корректор фар и CAN-автосканер",
                "Headlamp levelizer and CAN scanner",
            ),
            onBack = onBack,
            batteryVoltage = batteryVoltage, connectionStatus = connectionStatus,
            isDemoMode = isDemoMode,
        )

        // Scroll comes before padding, so the 12 dp inset moves with the content.
        // navigationBarsPadding keeps the last card clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner offers both a real and a demo connection. The cards below still render,
            // with their bus actions disabled. The header card after it shows the module count
            // from the last scan, or AUTO before any scan, and turns green once at least one
            // module was found.
            if (!isConnected) {
                NotConnectedBanner(onConnect = onConnect, onConnectDemo = onConnectDemo)
            }

            // === Bus-wide module scanner ===
            SectionHeaderCard(
                tr("Автосканер блоков CAN + K-Line", "CAN + K-Line module scanner"),
                tr(
                    "Поиск всех скрытых ЭБУ (740–75F, 790–797, 7B0/7B2 и K-Line ATSP5), в т. ч. Auto Levelizer / AFS",
                    "Scan for all hidden ECUs (740–75F, 790–797, 7B0/7B2 and K-Line ATSP5), incl. Auto Levelizer / AFS",
                ),
                busScanResult?.let { tr("${it.modules.size} бл.", "${it.modules.size} mod.") }
                    ?: "AUTO",
                if ((busScanResult?.modules?.size ?: 0) > 0) statusGreen else iconCyan,
            )

            // Scanner card: scan option, scan and copy buttons, progress bar, module list and raw
            // scan log, all driven by busScanResult and isScanningBus.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The checkbox value is read only when the scan button is pressed, so changing it
                // during a scan does not affect the scan already running.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = includeKLineInScan,
                        onCheckedChange = { includeKLineInScan = it },
                    )
                    Text(
                        tr(
                            "Проверять также K-Line (ATSP5 / pin 7)",
                            "Also probe K-Line (ATSP5 / pin 7)",
                        ),
                        color = textPrimary,
                        fontSize = 12.sp,
                    )
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Disabled while a scan runs, so this button cannot start a second overlapping
                    // scan. The K-Line choice is its only argument.
                    Button(
                        onClick = {
                            onRunFullBusScan(includeKLineInScan)
                        },
                        enabled = isConnected && !isScanningBus,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                        modifier = Modifier.weight(1f),
                    ) {
                        // Shows the in-progress text for as long as isScanningBus is true.
                        Text(
                            when {
                                isScanningBus -> tr("Сканирую шину…", "Scanning the bus…")
                                else -> tr("Автосканер всех ЭБУ", "All-ECU scanner")
                            },
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                    // Both copy buttons appear once any scan result exists, even one with zero
                    // modules. busScanResult is a function parameter, so the smart cast to
                    // non-null holds inside the click lambdas. The module copy writes one line per
                    // module as name (bus) TX=address, so a module at 748 gives a line ending in
                    // TX=748.
                    if (busScanResult != null) {
                        OutlinedButton(
                            onClick = {
                                clipboard.setText(
                                    AnnotatedString(
                                        busScanResult.modules.joinToString("\n") {
                                            "${it.nameRu} (${it.busLabel}) TX=${it.txHex}"
                                        }
                                    )
                                )
                            },
                        ) { Text(tr("Копировать", "Copy"), fontSize = 11.sp) }
                        // Copies the scan log of the last result, which may be empty.
                        OutlinedButton(
                            onClick = { clipboard.setText(AnnotatedString(busScanResult.logText)) },
                        ) { Text(tr("Копировать лог", "Copy log"), fontSize = 11.sp) }
                    }
                }
                // An indeterminate bar, because no progress fraction is supplied.
                if (isScanningBus) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = iconCyan,
                    )
                }

                // Module list; tapping a module selects it as the levelizer target
                busScanResult?.modules?.forEach { m ->
                    val selected = m.isKLine == target?.isKLine && m.txHex == target?.txHex
                    // A row counts as selected when both its bus type and its TX match the applied
                    // target; RX is not compared. With no target, no row is selected, because a
                    // null isKLine never equals a Boolean. safeLevelizer only greys the module
                    // name.
                    val safeLevelizer = !LevelizerAnalyzer.isBlockedFromInitialize(m.txHex, m.isKLine)
                    // Tapping a row applies it as the target even when the analyzer blocks it. The
                    // block takes effect in the initialization card, which re-checks the applied
                    // target.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(
                                if (selected) iconCyan.copy(alpha = 0.12f) else surfaceElevated,
                                RoundedCornerShape(6.dp),
                            )
                            .border(
                                1.dp,
                                if (selected) iconCyan else dividerColor,
                                RoundedCornerShape(6.dp),
                            )
                            .clickable {
                                // The label is built from nameRu and the bus label whatever the
                                // app language. Unlike manual Apply, RX is forwarded exactly as
                                // the scan reported it, even for K-Line modules.
                                onSelectTarget(m.isKLine, m.txHex, m.rxHex, "${m.nameRu} (${m.busLabel})")
                            }
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // The name takes the free width, so the Select/SELECTED tag stays
                        // right-aligned.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                "${m.nameRu} (${m.busLabel})",
                                color = if (safeLevelizer) textPrimary else textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                if (selected)
                                    tr("ВЫБРАН", "SELECTED")
                                else
                                    tr("Выбрать", "Select"),
                                color = if (selected) statusGreen else iconCyan,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            "TX: ${m.txHex} | RX: ${m.rxHex}",
                            color = textSecondary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        // Sizes of each supported identifier list plus the stored DTC count. For
                        // example, three 21xx entries print as 21xx[3].
                        Text(
                            "21xx[${m.supported21Lids.size}] • 30xx[${m.supported30Lids.size}] • " +
                                "31xx(WS)[${m.supported31Lids.size}] • 22xx[${m.supportedUds22Dids.size}] • " +
                                "DTC: ${m.dtcCodes.size}",
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                        // Only modules reporting 31xx routines get this amber line. Each id prints
                        // as two hex digits after 31, so 0x05 shows as 3105.
                        if (m.supported31Lids.isNotEmpty()) {
                            Text(
                                "WorkSupport 31xx: ${m.supported31Lids.joinToString(", ") { "31%02X".format(it) }}",
                                color = warningAmber,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }

                // The scan log of the last result, one probe per line.
                if (busScanResult != null && busScanResult.logText.isNotBlank()) {
                    // The divider and log appear only when the log has visible text. A blank log
                    // hides both, yet its copy button above still appears.
                    HorizontalDivider(color = dividerColor)
                    Text(
                        busScanResult.logText,
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            // === Selected target editor ===
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shows the label of the applied target, not the draft fields below.
                Text(
                    "Целевой блок корректора: ${target?.label ?: tr("не выбран", "not selected")}",
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Preset chips apply at once through onSelectTarget, without the Apply button.
                // Each chip is highlighted when the applied target has the same bus type and TX.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // CAN preset that sends on 748 and expects replies on 768.
                    FilterChip(
                        selected = target?.isKLine == false && target?.txHex == "748",
                        onClick = {
                            onSelectTarget(
                                false,
                                "748",
                                "768",
                                tr("AFS / Корректор (748/768)", "AFS / Levelizer (748/768)", lang),
                            )
                        },
                        label = { Text("748") },
                    )
                    FilterChip(
                        selected = target?.isKLine == false && target?.txHex == "74F",
                        onClick = {
                            onSelectTarget(
                                false,
                                "74F",
                                "76F",
                                tr("CAN-блок 74F/76F", "CAN module 74F/76F", lang),
                            )
                        },
                        label = { Text("74F") },
                    )
                    FilterChip(
                        selected = target?.isKLine == false && target?.txHex == "74B",
                        onClick = {
                            onSelectTarget(
                                false,
                                "74B",
                                "76B",
                                tr("Корректор (74B/76B)", "Levelizer (74B/76B)", lang),
                            )
                        },
                        label = { Text("74B") },
                    )
                    // K-Line preset: it passes an empty RX, consistent with K-Line targets needing
                    // only a TX address.
                    FilterChip(
                        selected = target?.isKLine == true && target?.txHex == "817AF1",
                        onClick = {
                            onSelectTarget(
                                true,
                                "817AF1",
                                "",
                                tr("K-Line Корректор (817AF1)", "K-Line levelizer (817AF1)", lang),
                            )
                        },
                        label = { Text("817AF1") },
                    )
                }
                // Draft editor: changes here stay local until Apply manually is pressed.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Uppercased with Locale.US so the result does not depend on the device
                    // locale, then cut to 6 characters, enough for a K-Line address such as
                    // 817AF1. Typing "817af1x" leaves "817AF1".
                    OutlinedTextField(
                        value = manualTx,
                        onValueChange = { manualTx = it.uppercase(Locale.US).take(6) },
                        modifier = Modifier.weight(1f),
                        label = { Text(tr("Hex адрес TX", "Hex TX address")) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                        ),
                    )
                    // The RX field is hidden for K-Line, but its draft value is kept; Apply sends
                    // an empty RX while the K-Line chip is on.
                    if (!manualIsKLine) {
                        // Same normalization as TX but cut to 3 characters, as in 768.
                        OutlinedTextField(
                            value = manualRx,
                            onValueChange = { manualRx = it.uppercase(Locale.US).take(3) },
                            modifier = Modifier.weight(1f),
                            label = { Text(tr("Hex адрес RX", "Hex RX address")) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary,
                                unfocusedTextColor = textPrimary,
                            ),
                        )
                    }
                    // Toggles only the draft bus type. The applied target and the preset
                    // highlights do not change until Apply.
                    FilterChip(
                        selected = manualIsKLine,
                        onClick = { manualIsKLine = !manualIsKLine },
                        label = { Text(if (manualIsKLine) "K-Line" else "CAN", fontSize = 11.sp) },
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = {
                            val rx = if (manualIsKLine) "" else manualRx
                            onSelectTarget(manualIsKLine, manualTx, rx, if (manualIsKLine) "K-Line $manualTx" else "CAN $manualTx/$manualRx")
                        },
                        modifier = Modifier.weight(1f),
                        // K-Line needs only the TX address; CAN needs both TX and RX.
                        enabled = if (manualIsKLine) manualTx.isNotEmpty() else manualTx.isNotEmpty() && manualRx.isNotEmpty(),
                    ) {
                        Text(tr("Применить вручную", "Apply manually"), fontSize = 12.sp)
                    }
                    // Reads the applied target once. It cannot be pressed again while a poll is
                    // running.
                    Button(
                        onClick = onReadOnce,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected && !isPolling,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                    ) {
                        Text(
                            if (isPolling) tr("Чтение…", "Reading…") else tr("Опросить блок", "Query module"),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                }

                // The status line is green when the module responded and amber otherwise.
                snapshot?.let { snap ->
                    Text(
                        snap.statusText,
                        color = if (snap.responded) statusGreen else warningAmber,
                        fontSize = 12.sp,
                    )
                    // The fault block takes priority. The no-faults line appears only when the
                    // list is empty and the module responded; if it did not respond, nothing is
                    // shown.
                    if (snap.dtcCodes.isNotEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .background(dangerRed.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                tr("Ошибки блока:", "Module faults:"),
                                color = dangerRed,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            snap.dtcCodes.forEach { d ->
                                Text("• $d", color = textPrimary, fontSize = 11.sp)
                            }
                            // Opens the confirmation dialog instead of clearing directly;
                            // onClearDtcs is called only from that dialog.
                            OutlinedButton(
                                onClick = { showClearConfirm = true },
                                enabled = isConnected,
                            ) {
                                Text(tr("Сброс DTC", "Clear DTCs"), fontSize = 12.sp)
                            }
                        }
                    } else if (snap.responded) {
                        Text(
                            tr("Ошибки в блоке отсутствуют", "No faults in the module"),
                            color = statusGreen,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // === Live ride height sensor detector (2101) ===
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Detector card: a baseline capture, then the sweep action, with the resulting
                // per-byte channels listed below.
                Text(
                    tr(
                        "Живой детектор датчика положения кузова (2101)",
                        "Live ride height sensor detector (2101)",
                    ),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    tr(
                        "Чтобы точно найти байт датчика высоты подвески: зафиксируйте покой (А), затем нажмите «Серия 8×» и плавно покачайте заднюю часть авто — изменившиеся каналы подсветятся сверху.",
                        "To pinpoint the ride height sensor byte: capture rest (A), tap Series 8× and gently rock the rear of the car — changed channels will be highlighted at the top.",
                    ),
                    color = textSecondary,
                    fontSize = 11.sp,
                )
                // Both actions are disabled while polling. The baseline button's label switches to
                // the update wording once hasBaseline is true.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(
                        onClick = onCaptureBaseline,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected && !isPolling,
                    ) {
                        Text(
                            if (hasBaseline) tr("Обновить «Покой А»", "Update “Rest A”")
                            else tr("Зафиксировать «Покой А»", "Capture “Rest A”"),
                            color = iconCyan,
                            fontSize = 11.sp,
                        )
                    }
                    Button(
                        onClick = onRunShakeSweep,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected && !isPolling,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                    ) {
                        Text(tr("Серия 8×", "Series 8×"), color = Color.White, fontSize = 11.sp)
                    }
                }
                // The raw response appears only when the snapshot holds non-blank text; null and
                // blank both hide it.
                if (snapshot != null && !snapshot.raw2101Hex.isNullOrBlank()) {
                    Text(
                        "2101 HEX: ${snapshot.raw2101Hex}",
                        color = iconCyan,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // At most the first 12 channels are drawn, in the order the caller supplies them.
                if (channels.isNotEmpty()) {
                    HorizontalDivider(color = dividerColor)
                    // deltaTxt has three cases. A null delta (no baseline) prints "—". A zero
                    // delta prints "Δ=0" with no voltage. Any other value goes through the format
                    // below.
                    channels.take(12).forEach { ch ->
                        val deltaTxt = ch.deltaFromBase?.let { d ->
                            if (d == 0) {
                                "Δ=0"
                            } else {
                                // For example, d = 12 with deltaVolt5V 0.24 prints "Δ=+12 (+0.24
                                // V)", and a negative d prints with a minus sign. A null voltage
                                // delta prints +0.00. Locale.US keeps the decimal point a dot.
                                String.format(
                                    Locale.US,
                                    tr("Δ=%+d (%+.2f В)", "Δ=%+d (%+.2f V)"),
                                    d,
                                    ch.deltaVolt5V ?: 0.0,
                                )
                            }
                        } ?: "—"
                        // Changed channels get an amber background, an amber index label and a
                        // bold value.
                        Row(
                            Modifier.fillMaxWidth()
                                .background(
                                    if (ch.changed) warningAmber.copy(alpha = 0.16f) else Color.Transparent,
                                    RoundedCornerShape(4.dp),
                                )
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // Shows both the byte index and the payload index of each channel, as
                            // the analyzer provides them.
                            Text(
                                "Byte[${ch.byteIndex}] (p[${ch.payloadIndex}])",
                                color = if (ch.changed) warningAmber else textSecondary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            // rawValue prints twice, as hex and as decimal, so 154 shows as "0x9A
                            // (154)". Then comes voltScaled5V with two decimals and the delta
                            // text.
                            Text(
                                String.format(
                                    Locale.US,
                                    tr("0x%02X (%d) ≈ %.2f В  %s", "0x%02X (%d) ≈ %.2f V  %s"),
                                    ch.rawValue,
                                    ch.rawValue,
                                    ch.voltScaled5V,
                                    deltaTxt,
                                ),
                                color = if (ch.changed) textPrimary else textSecondary,
                                fontSize = 11.sp,
                                fontWeight = if (ch.changed) FontWeight.Bold else FontWeight.Normal,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }

            // === Ride height sensor initialization (SENSOR INITIALIZE) ===
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, if (blockedTarget) dangerRed else warningAmber, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Title of the initialization card. The card's border is red while blockedTarget
                // holds and amber otherwise.
                Text(
                    tr(
                        "Инициализация датчика положения кузова (SENSOR INITIALIZE)",
                        "Ride height sensor initialization (SENSOR INITIALIZE)",
                    ),
                    color = warningAmber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The screen does not check these conditions itself; it only requires all three
                // boxes below to be ticked.
                Text(
                    tr(
                        "Обязательные условия Nissan Consult-III (раздел EXL для Teana J32) перед записью нулевой точки:",
                        "Mandatory Nissan Consult-III conditions (EXL section for Teana J32) before writing the zero point:",
                    ),
                    color = textSecondary,
                    fontSize = 11.sp,
                )
                // Positional arguments: the checked value, then the onCheckedChange handler.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(condFlat, { condFlat = it })
                    Text(
                        tr(
                            "Авто стоит на ровной горизонтальной площадке, давление шин в норме",
                            "The car is on level ground, tyre pressures are correct",
                        ),
                        color = textPrimary,
                        fontSize = 12.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(condUnloaded, { condUnloaded = it })
                    Text(
                        tr(
                            "Багажник и салон разгружены (без пассажиров), кузов не раскачивают",
                            "Trunk and cabin are empty (no passengers), nobody is rocking the body",
                        ),
                        color = textPrimary,
                        fontSize = 12.sp,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(condIgnOn, { condIgnOn = it })
                    Text(
                        tr(
                            "Зажигание ON, двигатель заглушен (0 об/мин)",
                            "Ignition ON, engine off (0 rpm)",
                        ),
                        color = textPrimary,
                        fontSize = 12.sp,
                    )
                }

                // Routine lists appear once a snapshot reports any 31xx, 3Bxx or 30xx ids.
                // Otherwise the hint asks for a query first.
                if (snapshot != null && (
                        snapshot.supported31Lids.isNotEmpty() ||
                            snapshot.supported3BLids.isNotEmpty() ||
                            snapshot.supported30Lids.isNotEmpty()
                        )
                ) {
                    // Only 31xx routines become selectable chips; the 3Bxx and 30xx ids below are
                    // listed as text only.
                    if (snapshot.supported31Lids.isNotEmpty()) {
                        Text(
                            tr(
                                "Подтверждённые рутины блока (Work Support 31xx):",
                                "Confirmed module routines (Work Support 31xx):",
                            ),
                            color = statusGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            snapshot.supported31Lids.forEach { lid ->
                                val cmd = "31%02X00".format(lid and 0xFF)
                                // A chip is highlighted whenever the field text equals its command
                                // exactly, including text typed by hand.
                                FilterChip(
                                    selected = initCommandHex == cmd,
                                    onClick = { initCommandHex = cmd },
                                    label = { Text(cmd) },
                                )
                            }
                        }
                    }
                    // Listed as text only; 0x0C prints as 3B0C.
                    if (snapshot.supported3BLids.isNotEmpty()) {
                        Text(
                            "Конфигурация / 3Bxx: " + snapshot.supported3BLids.joinToString(", ") { "3B%02X".format(it) },
                            color = iconCyan,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // Also listed as text only; 0x02 prints as 3002.
                    if (snapshot.supported30Lids.isNotEmpty()) {
                        Text(
                            "Активные тесты 30xx: " + snapshot.supported30Lids.joinToString(", ") { "30%02X".format(it) },
                            color = textSecondary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                } else {
                    // Shown when there is no snapshot yet, or it lists none of the three id kinds.
                    // The field below still accepts a command.
                    Text(
                        tr(
                            "Сначала нажмите «Опросить блок», чтобы прочитать маску Work Support (3100). При необходимости команду рутины (31xx/30xx) можно указать ниже:",
                            "First tap Query module to read the Work Support mask (3100). If needed, enter the routine command (31xx/30xx) below:",
                        ),
                        color = textSecondary,
                        fontSize = 11.sp,
                    )
                }

                // Normalized on each keystroke: uppercased, spaces removed and cut to 12
                // characters, so "31 1a 00" becomes "311A00". Only isValidWorkSupportCommand below
                // decides whether the text can be run.
                OutlinedTextField(
                    value = initCommandHex,
                    onValueChange = { initCommandHex = it.uppercase(Locale.US).replace(" ", "").take(12) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("31xx WorkSupport initialize command") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                    ),
                )

                // Names the applied TX. blockedTarget already requires a non-null target, so the
                // safe call never prints null here.
                if (blockedTarget) {
                    Text(
                        "Защита: выбран критический блок (${target?.txHex}). Выберите адрес блока автокорректора (например 748/768 или найденный автосканером), чтобы исключить сбой ECM/CVT/ABS/SRS.",
                        color = dangerRed,
                        fontSize = 12.sp,
                    )
                }

                // Every condition must hold: connected, no initialization running, a target
                // applied, that target not blocked, all three checklist boxes ticked, and the
                // command accepted by the analyzer. If any one fails, the button stays disabled.
                val canRunInit = isConnected && !isInitializing && target != null && !blockedTarget &&
                    condFlat && condUnloaded && condIgnOn &&
                    LevelizerAnalyzer.isValidWorkSupportCommand(initCommandHex)
                // The button only stores the command; the confirm dialog after this column sends
                // it.
                Button(
                    onClick = {
                        pendingInitCmd = initCommandHex
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canRunInit,
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber),
                ) {
                    // Shows the in-progress text while isInitializing, when canRunInit also keeps
                    // the button disabled.
                    Text(
                        if (isInitializing) tr("Выполняется инициализация…", "Initializing…")
                        else tr("Выполнить SENSOR INITIALIZE", "Run SENSOR INITIALIZE"),
                        color = Color.Black,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Any message containing INITIALIZE COMPLETE, in any letter case, shows green;
                // every other message shows red. A null result hides the line.
                initResult?.let { msg ->
                    val ok = msg.contains("INITIALIZE COMPLETE", ignoreCase = true)
                    Text(
                        msg,
                        color = if (ok) statusGreen else dangerRed,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // Leaves space after the last card at the end of the scroll area.
            Spacer(Modifier.height(12.dp))
        }
    }

    // Copied into a local val so Kotlin can smart-cast the delegated state to non-null, and so the
    // confirm lambda sends the command captured when the dialog opened.
    val confirmCmd = pendingInitCmd
    if (confirmCmd != null) {
        // Dismissing by tapping outside or pressing back behaves like Cancel: the pending command
        // is dropped and nothing is sent. Confirm closes the dialog first, then calls
        // onInitializeSensor once with the captured command. The text names the applied target's
        // label, or an empty name if there is none.
        AlertDialog(
            onDismissRequest = { pendingInitCmd = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingInitCmd = null
                        onInitializeSensor(confirmCmd)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = warningAmber),
                ) { Text(tr("Выполнить", "Execute"), color = Color.Black) }
            },
            dismissButton = {
                TextButton(onClick = { pendingInitCmd = null }) {
                    Text(tr("Отмена", "Cancel"))
                }
            },
            title = {
                Text(
                    tr(
                        "Подтвердите WorkSupport 31xx",
                        "Confirm WorkSupport 31xx",
                    ),
                )
            },
            text = {
                Text(
                    "В блок «${target?.label.orEmpty()}» будет отправлена команда $confirmCmd для записи текущего положения датчика высоты кузова как нулевого.\n\n" +
                        "Во время выполнения не садитесь в авто и не качайте кузов.",
                    color = textPrimary,
                    fontSize = 13.sp,
                )
            },
            containerColor = surfaceElevated,
        )
    }

    // Same confirm pattern for faults: confirm closes the dialog and then calls onClearDtcs, while
    // Cancel and dismissal only close it. The text names the applied target's label.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearConfirm = false
                        onClearDtcs()
                    },
                ) { Text(tr("Очистить", "Clear")) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text(tr("Отмена", "Cancel"))
                }
            },
            title = {
                Text(
                    tr(
                        "Очистить DTC на корректоре?",
                        "Clear DTCs on levelizer?",
                    ),
                )
            },
            text = {
                Text(
                    "Будет выполнена очистка сохранённых кодов неисправностей (в т. ч. B2082) в блоке ${target?.label.orEmpty()}.",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
            },
            containerColor = surfaceElevated,
        )
    }
}
