/*
 * Builds the BCM screen as a view over the caller's BcmData, connection status, snapshot and
 * extra-module results. Every read, write, scan and test is a callback. The screen keeps only
 * local UI state: the settings being edited, the HEX input, and which confirmation dialog is open.
 * Actions that change a control unit (confirmed tests, saving settings, restoring configuration,
 * clearing extra-module codes) first set local state. The dialogs composed after the scroll column
 * read that state and call the callback only on confirm. Most buttons need CONNECTED; resetting
 * the comparison and closing the module detail do not.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.BcmBitDiff
import com.velmevex.consultdiag.model.BcmActiveCommand
import com.velmevex.consultdiag.model.BcmComfortSettings
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.ExtraModuleProbe
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.InfoCard
import com.velmevex.consultdiag.ui.components.InfoLine
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.RawHexDebugCard
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.SectionHeaderCard
import java.util.Locale

/**
 * Блок комфорта BCM: статус дверей и света, активные тесты, настройки комфорта, ошибки, LID,
 * сырой HEX, конфигурация и резервные копии, сравнение слепков A/B и доп. модули (IPDM, приборка).
 * Всё состояние, кроме полей ввода и флагов диалогов, приходит от вызывающего.
 */
@Composable
fun BcmComfortScreen(
    bcmData: BcmData,
    vehicleProfile: VehicleProfile,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onRequestBluetoothConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onTriggerActiveTest: (BcmActiveCommand) -> Unit,
    onReadBcmComfortSettings: () -> Unit,
    onSaveBcmComfortSettings: (BcmComfortSettings) -> Unit,
    onScanDtcs: () -> Unit,
    onScanSupportedLids: () -> Unit,
    onSendRawHex: (String) -> Unit,
    onExportBcmConfig: () -> Unit,
    onRestoreBcmConfig: () -> Unit,
    onBackupBcm: () -> Unit,
    bcmSnapshotA: String?,
    bcmBitDiffs: List<BcmBitDiff.BitDiffEntry>,
    extraModuleProbes: List<ExtraModuleProbe>,
    extraModuleDetail: ExtraModuleDetail?,
    isScanningExtraModules: Boolean,
    onCaptureBcmSnapshotA: () -> Unit,
    onCompareBcmSnapshotB: () -> Unit,
    onClearBcmBitDiff: () -> Unit,
    onScanExtraModules: () -> Unit,
    onReadExtraModuleDetail: (ExtraModuleProbe) -> Unit,
    onClearExtraModuleDetail: () -> Unit,
    onClearExtraModuleDtcs: (ExtraModuleDetail) -> Unit,
    onExtraModuleActiveTest: (hex: String, title: String) -> Unit
) {
    // Only exactly CONNECTED counts; any other status shows the banner and disables the buttons
    // guarded by isConnected.
    val isConnected = connectionStatus == ConnectionStatus.CONNECTED
    // The edited copy starts from the last settings read and restarts whenever a new read arrives.
    // A read or write goes back to the last read first, so its result shows even when it is unchanged.
    var editedSettings by remember(bcmData.comfortSettings) { mutableStateOf(bcmData.comfortSettings) }
    // The HEX input and the dialog flags use plain remember, so they survive recomposition but not
    // a configuration change or leaving the screen.
    var rawHexInput by remember { mutableStateOf("") }
    // Holds the test that is waiting for confirmation; null means no test dialog is shown.
    var pendingActiveTest by remember { mutableStateOf<BcmActiveCommand?>(null) }
    // Each of these flags opens one dialog at the end of this function, and both its confirm and
    // dismiss handlers clear it.
    var confirmSaveSettings by remember { mutableStateOf(false) }
    var confirmRestoreConfig by remember { mutableStateOf(false) }
    var confirmClearExtraDtcs by remember { mutableStateOf(false) }

    // The top bar stays fixed while the inner column, weighted to the remaining height, scrolls.
    Column(modifier = Modifier.fillMaxSize().background(bgDark)) {
        CyanTopBar("Комфорт BCM (кузов)", onBack, batteryVoltage, connectionStatus, isDemoMode)
        // navigationBarsPadding comes after the 12 dp padding, so the last card also clears the
        // system navigation bar.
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
                NotConnectedBanner(onConnect = onRequestBluetoothConnect, onConnectDemo = onConnectDemo)
            }

            // The TX/RX pair shown is looked up in the vehicle profile for EcuModule.BCM, so it
            // changes with the selected profile.
            SectionHeaderCard(
                title = "Блок BCM (БИК)",
                subtitle = "CAN TX: ${vehicleProfile.addresses.txFor(EcuModule.BCM)} / RX: ${vehicleProfile.addresses.rxFor(EcuModule.BCM)}",
                statusText = when {
                    // The order of the checks decides the badge. A BCM that does not respond reads
                    // as amber no-response even if dtcs is not empty; only a responding unit with
                    // codes turns red.
                    !bcmData.isResponding -> "НЕТ ОТВЕТА"
                    bcmData.dtcs.isNotEmpty() -> "ОШИБКИ"
                    else -> "НА СВЯЗИ"
                },
                statusColor = when {
                    !bcmData.isResponding -> warningAmber
                    bcmData.dtcs.isNotEmpty() -> dangerRed
                    else -> statusGreen
                }
            )

            // Shown only when the status text is non-blank, so no empty line appears between the
            // cards.
            if (bcmData.lastActionStatus.isNotBlank()) {
                Text(bcmData.lastActionStatus, color = iconCyan, fontSize = 12.sp)
            }

            // ── Статус дверей и света ─────────────────────────────────────
            InfoCard("Двери и замки") {
                val doors = bcmData.doors
                // When statusDataTrusted is false, the door values are still shown, with this
                // warning above them.
                if (!bcmData.statusDataTrusted) {
                    Text("Статус не подтверждён ответом BCM — значения могут быть неточными.", color = warningAmber, fontSize = 11.sp)
                }
                // Each flag is amber when its active state is true (open, or locked for the
                // central lock) and green otherwise.
                BcmFlagLine("Передняя левая", doors.frontLeftOpen, "Открыта", "Закрыта")
                BcmFlagLine("Передняя правая", doors.frontRightOpen, "Открыта", "Закрыта")
                BcmFlagLine("Задняя левая", doors.rearLeftOpen, "Открыта", "Закрыта")
                BcmFlagLine("Задняя правая", doors.rearRightOpen, "Открыта", "Закрыта")
                BcmFlagLine("Багажник", doors.trunkOpen, "Открыт", "Закрыт")
                BcmFlagLine("Капот", doors.hoodOpen, "Открыт", "Закрыт")
                BcmFlagLine("Центральный замок", doors.centralLocked, "Заблокирован", "Разблокирован")
                // ignitionState and wipersMode are shown as the strings held in BcmData, without
                // any mapping.
                InfoLine("Зажигание", bcmData.ignitionState)
                InfoLine("Ключ (Intelligent Key)", if (bcmData.keyFobDetected) "Обнаружен" else "Не найден")
                // Locale.US keeps a dot as the decimal separator on a Russian-locale device, and
                // %.1f rounds. For example, 12.64 prints as "12.6 В".
                InfoLine("Напряжение BCM", String.format(Locale.US, "%.1f В", bcmData.batteryVoltage))
            }
            InfoCard("Освещение") {
                val lights = bcmData.lights
                BcmFlagLine("Ближний свет", lights.lowBeam, "Вкл", "Выкл")
                BcmFlagLine("Дальний свет", lights.highBeam, "Вкл", "Выкл")
                BcmFlagLine("Противотуманные", lights.fogLights, "Вкл", "Выкл")
                BcmFlagLine("Поворотник левый", lights.turnLeft, "Вкл", "Выкл")
                BcmFlagLine("Поворотник правый", lights.turnRight, "Вкл", "Выкл")
                BcmFlagLine("Аварийка", lights.hazard, "Вкл", "Выкл")
                BcmFlagLine("Плафон салона", lights.interiorLight, "Вкл", "Выкл")
                BcmFlagLine("Обогрев заднего стекла", lights.rearDefogger, "Вкл", "Выкл")
                InfoLine("Дворники", lights.wipersMode)
            }

            // ── Активные тесты ────────────────────────────────────────────
            InfoCard("Активные тесты") {
                // One row per BcmActiveCommand entry, in declaration order, so a new enum constant
                // adds a button here with no other change.
                BcmActiveCommand.entries.forEach { cmd ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(cmd.subtitleRu, color = textSecondary, fontSize = 11.sp)
                        }
                        // Commands flagged requiresConfirmation are held in pendingActiveTest and
                        // run only from the dialog; all other commands call onTriggerActiveTest at
                        // once.
                        Button(
                            onClick = {
                                if (cmd.requiresConfirmation) pendingActiveTest = cmd else onTriggerActiveTest(cmd)
                            },
                            enabled = isConnected,
                            colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                        ) { Text(cmd.titleRu, fontSize = 12.sp) }
                    }
                }
            }

            // ── Настройки комфорта ───────────────────────────────────────
            InfoCard("Настройки комфорта") {
                // An unsupported read only adds the warning. The controls stay usable, and the
                // save button still depends only on the connection and on whether the edited copy
                // differs.
                if (!bcmData.comfortSupported) {
                    Text("BCM этого автомобиля не поддерживает чтение настроек комфорта.", color = warningAmber, fontSize = 12.sp)
                }
                // Every control replaces editedSettings with a copy and never changes the read
                // value, so comparing against bcmData.comfortSettings detects edits.
                BcmSwitchLine("Автоблокировка по скорости", editedSettings.autoDoorLockBySpeed) {
                    editedSettings = editedSettings.copy(autoDoorLockBySpeed = it)
                }
                // The unlock mode steps by 1 and is clamped to 0..3, so + at 3 leaves it at 3.
                BcmStepperLine("Режим автоотпирания", "${editedSettings.autoDoorUnlockMode}") { step ->
                    editedSettings = editedSettings.copy(autoDoorUnlockMode = (editedSettings.autoDoorUnlockMode + step).coerceIn(0, 3))
                }
                BcmSwitchLine("Селективное отпирание", editedSettings.selectiveUnlock) {
                    editedSettings = editedSettings.copy(selectiveUnlock = it)
                }
                // The headlamp delay moves in 15 s steps clamped to 0..255. From 240, one + gives
                // 255; from 255, one − gives 240.
                BcmStepperLine("Автовыключение фар, с", "${editedSettings.headlampAutoOffSec}") { step ->
                    editedSettings = editedSettings.copy(headlampAutoOffSec = (editedSettings.headlampAutoOffSec + step * 15).coerceIn(0, 255))
                }
                // Sensitivity is a signed level clamped to -2..2 that steps by 1.
                BcmStepperLine("Чувствительность автосвета", "${editedSettings.autoLightSensitivity}") { step ->
                    editedSettings = editedSettings.copy(autoLightSensitivity = (editedSettings.autoLightSensitivity + step).coerceIn(-2, 2))
                }
                BcmSwitchLine("Поворотник одним касанием", editedSettings.oneTouchTurnSignal) {
                    editedSettings = editedSettings.copy(oneTouchTurnSignal = it)
                }
                // The interior lamp delay moves in 5 s steps within 0..255; for example, 253 + 5 =
                // 258 is clamped to 255.
                BcmStepperLine("Задержка плафона, с", "${editedSettings.interiorLampDelaySec}") { step ->
                    editedSettings = editedSettings.copy(interiorLampDelaySec = (editedSettings.interiorLampDelaySec + step * 5).coerceIn(0, 255))
                }
                // Answer-back mode steps by 1 within 0..3, the same as the unlock mode.
                BcmStepperLine("Подтверждение запирания", "${editedSettings.answerBackMode}") { step ->
                    editedSettings = editedSettings.copy(answerBackMode = (editedSettings.answerBackMode + step).coerceIn(0, 3))
                }
                BcmSwitchLine("Омыватель фар автоматически", editedSettings.autoHeadlampWasher) {
                    editedSettings = editedSettings.copy(autoHeadlampWasher = it)
                }
                BcmSwitchLine("Автоскладывание зеркал", editedSettings.autoMirrorFold) {
                    editedSettings = editedSettings.copy(autoMirrorFold = it)
                }
                BcmSwitchLine("Дворники по скорости", editedSettings.speedSensitiveWipers) {
                    editedSettings = editedSettings.copy(speedSensitiveWipers = it)
                }
                BcmSwitchLine("Отъезд сиденья для посадки", editedSettings.easyAccessSeatSlide) {
                    editedSettings = editedSettings.copy(easyAccessSeatSlide = it)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Read is enabled whether or not there are edits, so pressing it drops unsaved
                    // edits without a prompt.
                    OutlinedButton(onClick = { editedSettings = bcmData.comfortSettings; onReadBcmComfortSettings() }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text("Прочитать настройки")
                    }
                    // Save needs a connection and an edited copy that differs from the last read,
                    // by data class equality. Pressing it only opens the danger confirmation.
                    Button(
                        onClick = { confirmSaveSettings = true },
                        modifier = Modifier.weight(1f),
                        enabled = isConnected && editedSettings != bcmData.comfortSettings,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) { Text("Записать настройки") }
                }
            }

            // ── Ошибки и LID ──────────────────────────────────────────────
            InfoCard("Ошибки BCM (${bcmData.dtcs.size})") {
                // The count in the card title and this list both come from bcmData.dtcs, so they
                // always match.
                if (bcmData.dtcs.isEmpty()) {
                    Text("Ошибок не обнаружено.", color = statusGreen, fontSize = 13.sp)
                } else {
                    bcmData.dtcs.forEach { dtc -> Text("${dtc.code} (${dtc.status}) — ${dtc.descriptionRu}", color = dangerRed, fontSize = 13.sp) }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = onScanDtcs,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) { Text("Проверить BCM") }
                    OutlinedButton(onClick = onScanSupportedLids, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text("Сканировать LID")
                    }
                }
                // Each LID group line appears only when its list is non-empty, with the IDs joined
                // by spaces.
                if (bcmData.supported21Lids.isNotEmpty()) InfoLine("LID 21xx", bcmData.supported21Lids.joinToString(" "))
                if (bcmData.supported30Lids.isNotEmpty()) InfoLine("LID 30xx", bcmData.supported30Lids.joinToString(" "))
                if (bcmData.supported3BLids.isNotEmpty()) InfoLine("LID 3Bxx", bcmData.supported3BLids.joinToString(" "))
            }

            // ── Сырой HEX ─────────────────────────────────────────────────
            InfoCard("Команда HEX в BCM") {
                OutlinedTextField(
                    value = rawHexInput,
                    onValueChange = { rawHexInput = it },
                    label = { Text("HEX-команда (например 2101)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The input is trimmed before sending and otherwise passed as typed. The button
                // needs non-blank text, so whitespace-only input cannot be sent.
                Button(
                    onClick = { onSendRawHex(rawHexInput.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && rawHexInput.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text("Отправить HEX") }
            }

            // ── Конфигурация и резервные копии ───────────────────────────
            InfoCard("Конфигурация BCM") {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Export and the 3B backup run at once, while restore only sets a flag and
                    // waits for the danger dialog, which warns that the current settings will be
                    // replaced.
                    OutlinedButton(onClick = onExportBcmConfig, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text("Экспорт конфигурации")
                    }
                    OutlinedButton(onClick = { confirmRestoreConfig = true }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text("Восстановить конфигурацию")
                    }
                }
                OutlinedButton(onClick = onBackupBcm, modifier = Modifier.fillMaxWidth(), enabled = isConnected) {
                    Text("Резервная копия 3B")
                }
            }

            // ── Слепки A/B ────────────────────────────────────────────────
            InfoCard("Сравнение слепков A/B") {
                Text(
                    "Снимите слепок A, измените состояние (дверь, свет, переключатель) и сравните со слепком B — увидите изменившиеся биты.",
                    color = textSecondary, fontSize = 12.sp
                )
                // The captured snapshot A text is shown only when it is non-null and non-blank.
                if (!bcmSnapshotA.isNullOrBlank()) {
                    Text("A: $bcmSnapshotA", color = iconCyan, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCaptureBcmSnapshotA, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text("Слепок A")
                    }
                    // Comparing needs a captured A, so this button stays disabled until
                    // bcmSnapshotA is non-blank.
                    OutlinedButton(
                        onClick = onCompareBcmSnapshotB,
                        modifier = Modifier.weight(1f),
                        enabled = isConnected && !bcmSnapshotA.isNullOrBlank()
                    ) { Text("Сравнить B") }
                    // Reset has no enabled condition, so it also works while disconnected.
                    OutlinedButton(onClick = onClearBcmBitDiff, modifier = Modifier.weight(1f)) {
                        Text("Сбросить сравнение")
                    }
                }
                if (bcmBitDiffs.isEmpty()) {
                    Text("Изменённых битов нет.", color = textSecondary, fontSize = 12.sp)
                } else {
                    // Example: byteIndex 3, before 0x0A, after 0x0E and changedBits [2] give "Байт
                    // 3: 0A → 0E, биты 2". %02X pads each byte to two upper-case hex digits.
                    bcmBitDiffs.forEach { d ->
                        Text(
                            String.format(
                                Locale.US,
                                "Байт %d: %02X → %02X, биты %s",
                                d.byteIndex, d.beforeByte, d.afterByte, d.changedBits.joinToString(",")
                            ),
                            color = warningAmber, fontSize = 12.sp, fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            // ── Доп. модули (IPDM, приборка) ─────────────────────────────
            InfoCard("Доп. модули (IPDM, приборка)") {
                // Disabled while isScanningExtraModules is true, so a second tap cannot start
                // another scan; the label switches to the searching text.
                Button(
                    onClick = onScanExtraModules,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && !isScanningExtraModules,
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text(if (isScanningExtraModules) "Поиск модулей…" else "Найти доп. модули") }
                // Each probe gets a row whose read button passes that probe to
                // onReadExtraModuleDetail. The panel below renders whatever extraModuleDetail the
                // caller supplies.
                extraModuleProbes.forEach { probe ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(probe.nameRu, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text("TX ${probe.txHex} / RX ${probe.rxHex}", color = textSecondary, fontSize = 11.sp)
                            if (probe.summaryRu.isNotBlank()) Text(probe.summaryRu, color = textSecondary, fontSize = 11.sp)
                        }
                        OutlinedButton(onClick = { onReadExtraModuleDetail(probe) }, enabled = isConnected) {
                            Text("Читать")
                        }
                    }
                }
                // The detail panel is composed only while extraModuleDetail is non-null, and only
                // one detail is shown at a time.
                extraModuleDetail?.let { detail ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, iconCyan, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(detail.nameRu, color = iconCyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("TX ${detail.txHex} / RX ${detail.rxHex}", color = textSecondary, fontSize = 11.sp)
                        if (detail.summaryRu.isNotBlank()) Text(detail.summaryRu, color = textPrimary, fontSize = 12.sp)
                        // candidateHits are printed as given, one monospace line each.
                        detail.candidateHits.forEach { hit ->
                            Text(hit, color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        }
                        // An empty dtcCodes list shows a green no-faults line instead of nothing.
                        if (detail.dtcCodes.isEmpty()) {
                            Text("Ошибок в модуле нет.", color = statusGreen, fontSize = 12.sp)
                        } else {
                            detail.dtcCodes.forEach { code -> Text(code, color = dangerRed, fontSize = 12.sp) }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // This only raises confirmClearExtraDtcs; the dialog at the end of the
                            // function calls the clear callback.
                            OutlinedButton(onClick = { confirmClearExtraDtcs = true }, modifier = Modifier.weight(1f), enabled = isConnected) {
                                Text("Стереть ошибки модуля")
                            }
                            // Close has no enabled condition, so the detail can be dismissed while
                            // disconnected.
                            OutlinedButton(onClick = onClearExtraModuleDetail, modifier = Modifier.weight(1f)) {
                                Text("Закрыть модуль")
                            }
                        }
                        // Only the IPDM detail carries actuator tests (ExtraModulesDecoder.ipdmActiveTests).
                        if (detail.activeTests.isNotEmpty()) {
                            Text("Тесты реле IPDM", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // These relay tests run without a confirmation dialog, unlike the BCM
                            // commands flagged requiresConfirmation. Each button passes its hex
                            // payload and title.
                            detail.activeTests.forEach { test ->
                                OutlinedButton(
                                    onClick = { onExtraModuleActiveTest(test.hexPayload, test.titleRu) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = isConnected
                                ) { Text(test.titleRu) }
                            }
                        }
                    }
                }
            }

            RawHexDebugCard("Отладка HEX (сырые ответы ELM327 — BCM)", bcmData.rawHex)
        }
    }

    // The dialogs sit after the scroll column, and each is present only while its state is set.
    // Active tests always use the non-danger style. Confirm clears the pending test before calling
    // onTriggerActiveTest.
    pendingActiveTest?.let { cmd ->
        SafetyConfirmDialog(
            title = cmd.titleRu,
            message = "${cmd.subtitleRu}. Выполнить тест? Убедитесь, что рядом с автомобилем никого нет.",
            confirmText = "Выполнить",
            isDanger = false,
            onConfirm = { pendingActiveTest = null; onTriggerActiveTest(cmd) },
            onDismiss = { pendingActiveTest = null }
        )
    }
    if (confirmSaveSettings) {
        // onConfirm reads editedSettings when it runs, so the write receives the values shown at
        // confirm time. The reset to the last read comes after that.
        SafetyConfirmDialog(
            title = "Запись настроек комфорта",
            message = "Перед записью будет сохранена резервная копия BCM. Записать изменённые настройки?",
            confirmText = "Записать",
            isDanger = true,
            onConfirm = { confirmSaveSettings = false; onSaveBcmComfortSettings(editedSettings); editedSettings = bcmData.comfortSettings },
            onDismiss = { confirmSaveSettings = false }
        )
    }
    if (confirmRestoreConfig) {
        // Restore uses the danger style, and the restore callback is reached only through this
        // confirm.
        SafetyConfirmDialog(
            title = "Восстановление конфигурации BCM",
            message = "Записать в BCM сохранённую ранее конфигурацию? Текущие настройки будут заменены.",
            confirmText = "Восстановить",
            isDanger = true,
            onConfirm = { confirmRestoreConfig = false; onRestoreBcmConfig() },
            onDismiss = { confirmRestoreConfig = false }
        )
    }
    // The dialog is shown only while the flag is set and a module detail exists. onConfirm passes
    // that detail to onClearExtraModuleDtcs.
    if (confirmClearExtraDtcs) {
        extraModuleDetail?.let { detail ->
            SafetyConfirmDialog(
                title = "Стереть ошибки: ${detail.nameRu}",
                message = "Удалить коды неисправностей из памяти модуля ${detail.nameRu}?",
                confirmText = "Стереть",
                isDanger = true,
                onConfirm = { confirmClearExtraDtcs = false; onClearExtraModuleDtcs(detail) },
                onDismiss = { confirmClearExtraDtcs = false }
            )
        }
    }
}

/**
 * Active states are amber and idle states green, whatever active means for the line.
 */
@Composable
private fun BcmFlagLine(label: String, active: Boolean, activeText: String, idleText: String) {
    InfoLine(label, if (active) activeText else idleText, if (active) warningAmber else statusGreen)
}

/**
 * The whole row is toggleable with the switch role, so tapping the label also flips the value. The
 * Switch gets onCheckedChange = null, so it only draws the state while the row handles the click.
 */
@Composable
private fun BcmSwitchLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Calls onStep with only -1 or +1; the caller applies its own step size and range, as the comfort
 * settings do. The 44 dp value slot keeps the buttons in place as the number of digits changes.
 */
@Composable
private fun BcmStepperLine(label: String, value: String, onStep: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = { onStep(-1) }) { Text("−") }
        Text(value, color = iconCyan, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.width(44.dp))
        OutlinedButton(onClick = { onStep(1) }) { Text("+") }
    }
}
