package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.protocol.FullBusScanResult
import com.velmevex.consultdiag.protocol.LevelizerSnapshot
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * This screen holds only UI state locally. Every bus action is delegated to the callbacks, and the
 * scan result and progress flag come in from the caller.
 */
@Composable
fun LevelizerScreen(
    busScanResult: FullBusScanResult,
    busScanInProgress: Boolean,
    selectedTarget: DiagnosticViewModel.LevelizerTargetConfig,
    snapshot: LevelizerSnapshot,
    logLines: List<String>,
    isActive: Boolean,
    isCalibrating: Boolean,
    isMockMode: Boolean,
    statusText: String,
    connectionStatus: ConnectionStatus,
    toolVoltage: Double,
    hasPendingCommand: Boolean,
    onCalibrateClick: () -> Unit,
    onResetCalibrateClick: () -> Unit,
    onClearErrorsClick: () -> Unit,
    onRunFullBusScan: (Boolean) -> Unit,
    onSelectTarget: (isKLine: Boolean, tx: String, rx: String, nameRu: String) -> Unit,
    onStartClick: () -> Unit,
    onStopClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onCancelCommandClick: () -> Unit,
    onSendInitCommand: (String) -> Unit
) {
    val clipboard = LocalClipboardManager.current
    // These fields use remember, not rememberSaveable, so they reset to their defaults on
    // configuration change or when leaving composition.
    var manualTx by remember { mutableStateOf("7E6") }
    var manualRx by remember { mutableStateOf("7EE") }
    var manualIsKLine by remember { mutableStateOf(false) }
    var includeKLineInScan by remember { mutableStateOf(false) }
    var condFlat by remember { mutableStateOf(false) }
    var condUnloaded by remember { mutableStateOf(false) }
    var condIgnOn by remember { mutableStateOf(false) }
    var initCommandHex by remember { mutableStateOf("10C0") }
    var pendingInitCmd by remember { mutableStateOf<String?>(null) }
    var showClearConfirm by remember { mutableStateOf(false) }

    // Reset runs only from the confirm button. Dismissing the dialog or pressing ОТМЕНА just hides
    // it and sends nothing.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Подтверждение сброса", color = MaterialTheme.colorScheme.error) },
            text = { Text("Вы уверены, что хотите сбросить уровень освещенности фар (Clear)?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearConfirm = false
                        onResetCalibrateClick()
                    }
                ) { Text("СБРОСИТЬ", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text("ОТМЕНА")
                }
            }
        )
    }

    // Init command waits for confirmation before it is sent
    val pendingCmd = pendingInitCmd
    // The nullable state is copied into a local val so the dialog can use it as non-null, since a
    // delegated var cannot be smart-cast. The confirm lambda sends this captured value, so
    // clearing pendingInitCmd first does not lose it.
    if (pendingCmd != null) {
        AlertDialog(
            onDismissRequest = { pendingInitCmd = null },
            title = { Text("Отправить команду $pendingCmd?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingInitCmd = null
                        onSendInitCommand(pendingCmd)
                    }
                ) { Text("ОТПРАВИТЬ") }
            },
            dismissButton = {
                TextButton(onClick = { pendingInitCmd = null }) { Text("ОТМЕНА") }
            }
        )
    }

    LazyColumn(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = includeKLineInScan, onCheckedChange = { includeKLineInScan = it })
                    Text("K-line", color = MaterialTheme.colorScheme.onSurface)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The K-line checkbox is read at click time, so toggling it during a scan has
                    // no effect on that scan. The button stays disabled while busScanInProgress is
                    // true, which blocks overlapping scans.
                    Button(
                        onClick = { onRunFullBusScan(includeKLineInScan) },
                        enabled = !busScanInProgress
                    ) { Text("СКАНИРОВАТЬ") }
                    Spacer(modifier = Modifier.width(8.dp))
                    // This copies the log text of the current scan result, which may be empty if
                    // no scan has run.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(busScanResult.logText)) }) {
                        Text("КОПИРОВАТЬ ЛОГ")
                    }
                }
                Text("Найдено модулей: ${busScanResult.modules.size}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Spacer(modifier = Modifier.height(8.dp))
                // Modules are drawn with forEach inside a single lazy item, so the whole list
                // composes at once. An empty result shows a count of 0 and no rows.
                busScanResult.modules.forEach { mod ->
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .clickable { onSelectTarget(mod.isKLine, mod.txHex, mod.rxHex, mod.nameRu) }
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(mod.nameRu, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                            Text("Tx: ${mod.txHex} | Rx: ${mod.rxHex}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.height(16.dp))
                Divider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(8.dp))
                Text("ИЛИ ВВЕДИТЕ ВРУЧНУЮ:", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.height(4.dp))

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                    Text("Протокол:", color = MaterialTheme.colorScheme.onSurface)
                    Spacer(modifier = Modifier.width(8.dp))
                    FilterChip(
                        selected = !manualIsKLine,
                        onClick = { manualIsKLine = false },
                        label = { Text("CAN / Ksun") }
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    FilterChip(
                        selected = manualIsKLine,
                        onClick = { manualIsKLine = true },
                        label = { Text("K-line") }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = manualTx,
                        onValueChange = { manualTx = it },
                        label = { Text(if (manualIsKLine) "Адрес (напр. 10)" else "Tx (напр. 7E6)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = MaterialTheme.colorScheme.onSurface,
                            unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                        )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The Rx field is hidden in K-line mode, but manualRx keeps its value and
                    // reappears when switching back to CAN.
                    if (!manualIsKLine) {
                        OutlinedTextField(
                            value = manualRx,
                            onValueChange = { manualRx = it },
                            label = { Text("Rx (напр. 7EE)") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                unfocusedTextColor = MaterialTheme.colorScheme.onSurface
                            )
                        )
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = {
                            onSelectTarget(
                                manualIsKLine,
                                manualTx,
                                manualRx,
                                if (manualIsKLine) "K-Line $manualTx" else "CAN $manualTx/$manualRx"
                            )
                        },
                        enabled = if (manualIsKLine) manualTx.isNotEmpty() else manualTx.isNotEmpty() && manualRx.isNotEmpty()
                    ) { Text("АКТИВИРОВАТЬ ИЗ ПОЛЕЙ") }
                }
            }
        }

        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = condFlat, onCheckedChange = { condFlat = it })
                    Text("Ровная площадка", color = MaterialTheme.colorScheme.onSurface)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = condUnloaded, onCheckedChange = { condUnloaded = it })
                    Text("Автомобиль без нагрузки", color = MaterialTheme.colorScheme.onSurface)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = condIgnOn, onCheckedChange = { condIgnOn = it })
                    Text("Зажигание включено", color = MaterialTheme.colorScheme.onSurface)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Calibration stays disabled until all three condition boxes are ticked. The
                    // boxes are local remembered state, so they start unticked again whenever this
                    // screen re-enters composition.
                    Button(
                        onClick = onCalibrateClick,
                        enabled = condFlat && condUnloaded && condIgnOn
                    ) { Text("КАЛИБРОВКА") }
                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton(onClick = { showClearConfirm = true }) {
                        Text("СБРОС", color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    TextButton(onClick = onClearErrorsClick) { Text("СТЕРЕТЬ ОШИБКИ") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = initCommandHex,
                        onValueChange = { initCommandHex = it },
                        label = { Text("Команда (hex)") },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // This button only stages the text for the confirmation dialog.
                    // onSendInitCommand runs only after ОТПРАВИТЬ is pressed there. The text is
                    // passed exactly as typed, and the only check is that it is not empty.
                    TextButton(
                        onClick = { pendingInitCmd = initCommandHex },
                        enabled = initCommandHex.isNotEmpty()
                    ) { Text("ОТПРАВИТЬ") }
                }
            }
        }
    }
}
