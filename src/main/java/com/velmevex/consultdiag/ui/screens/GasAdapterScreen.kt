/*
 * Builds the Compose screen for the second Bluetooth adapter that talks to the gas ECU. Every
 * piece of connection and reading state comes from GasAdapterViewModel flows, and every button,
 * chip and switch passes the user's action back to the view model. The screen itself keeps only
 * two local values: the hex request text and whether the clear-codes dialog is showing. The usual
 * path is to pick the adapter kind (and SPP channel for BT Classic), refresh the list, and tap a
 * device to connect. After that, auto-poll fills the reading cards and unlocks reading and
 * clearing of fault codes.
 */
package com.velmevex.consultdiag.ui.screens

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.protocol.GasAdapterKind
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.MetricCard
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.viewmodel.GasAdapterViewModel
import java.util.Locale

/**
 * Экран второго адаптера — газового ЭБУ.
 *
 * Раскладка:
 *  - выбор типа адаптера и (для BT Classic) SPP-канала,
 *  - список сопряжённых устройств + кнопки «обновить» / «отключить»,
 *  - статус соединения и переключатель автоопроса,
 *  - показания газового ЭБУ карточками + режим и последний кадр,
 *  - ручное поле hex-запроса,
 *  - кнопки чтения / сброса ошибок (сброс только после подтверждения),
 *  - кнопки «Сохранить лог» / «Очистить лог» и показ лога.
 */
@Composable
fun GasAdapterScreen(
    viewModel: GasAdapterViewModel,
    obdStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit
) {
    // Состояние соединения хранится во ViewModel — экран только подписывается на него.
    val devices by viewModel.devices.collectAsStateWithLifecycle()
    // Decides whether the SPP channel row is shown; only GasAdapterKind.BT_CLASSIC shows it.
    val adapterKind by viewModel.kind.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val connected by viewModel.connected.collectAsStateWithLifecycle()
    // While true, device rows stop responding to taps and their trailing label changes to an
    // ellipsis.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val log by viewModel.log.collectAsStateWithLifecycle()
    // Nullable, and each field inside it is nullable on its own, so every card formats its value
    // separately and falls back to a dash.
    val reading by viewModel.reading.collectAsStateWithLifecycle()
    val errorStatus by viewModel.errorStatus.collectAsStateWithLifecycle()
    // Shown in the battery card's subtitle even when no battery value has arrived.
    val frameCount by viewModel.frameCount.collectAsStateWithLifecycle()
    val lastFrame by viewModel.lastFrame.collectAsStateWithLifecycle()
    val autoPoll by viewModel.autoPollEnabled.collectAsStateWithLifecycle()
    val sppChannel by viewModel.sppChannel.collectAsStateWithLifecycle()

    // Kept with remember rather than rememberSaveable, so the typed text survives recomposition
    // but not recreation of the activity.
    val hexInput = remember { mutableStateOf("") }

    // The clear-codes button only sets this flag; the view model's clear call runs only from the
    // dialog's confirm action.
    val confirmClearDtcs = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Voltage, connection status and demo flag come from the caller, so the top bar shows the
        // main adapter's state, not this view model's.
        CyanTopBar(
            title = "Газовый адаптер (Digitronic iQ)",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = obdStatus,
            isDemoMode = isDemoMode
        )
        // Only this inner column scrolls, so the top bar stays fixed while the long content moves
        // beneath it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                // отступ снизу под системную панель навигации
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Static hint: the adapter's SPP channel must be free, so other apps holding it have
            // to be closed first.
            Text(
                text = "Второй адаптер подключается отдельно от ELM327 по Bluetooth " +
                    "(Digitronic / STAG 0xD2). Перед подключением полностью закройте GasProMobile / STAG Mobile в фоне, " +
                    "чтобы освободить SPP-канал адаптера.",
                color = textSecondary,
                fontSize = 11.sp
            )
            // --- Выбор типа адаптера ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Adds one chip per enum entry, each with weight 1f so they share the row width
                // equally. The click lambda is remembered per viewModel and option, so the same
                // instance is passed on every recomposition.
                GasAdapterKind.entries.forEach { option ->
                    FilterChip(
                        selected = adapterKind == option,
                        onClick = remember(viewModel, option) { { viewModel.setKind(option) } },
                        label = { Text(option.labelRu, fontSize = 12.sp, softWrap = false, maxLines = 1) },
                        modifier = Modifier.weight(1f),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CyanHeader,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }

            // Только для BT Classic: выбор SPP-канала адаптера («Авто» — через SDP).
            if (adapterKind == GasAdapterKind.BT_CLASSIC) {
                // The channel number is passed unchanged to setSppChannel; the view model decides
                // what each number means when it connects.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Value 0 is labelled as automatic lookup via SDP, and 1 and 2 are fixed
                    // channels. A chip is highlighted only when sppChannel equals its number, so
                    // any other stored value leaves all three unselected.
                    listOf(0 to "Авто SDP", 1 to "Канал 1 (HCI)", 2 to "Канал 2").forEach { (channel, label) ->
                        FilterChip(
                            selected = sppChannel == channel,
                            onClick = remember(viewModel, channel) { { viewModel.setSppChannel(channel) } },
                            label = { Text(label, fontSize = 11.sp, softWrap = false, maxLines = 1) },
                            modifier = Modifier.weight(1f),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = CyanHeader,
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
            }

            // --- Bluetooth-устройства: обновить / отключить / список ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Asks the view model to reload the paired-device list, which reaches the screen
                // again through the devices flow.
                OutlinedButton(
                    onClick = remember(viewModel) { { viewModel.refreshDevices() } },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Обновить список")
                }
                // Enabled only while connected, so it cannot be pressed before a link exists.
                Button(
                    onClick = remember(viewModel) { { viewModel.disconnect() } },
                    modifier = Modifier.weight(1f),
                    enabled = connected,
                    colors = ButtonDefaults.buttonColors(containerColor = dangerRed)
                ) {
                    Text("Отключить")
                }
            }
            // An empty list shows pairing instructions instead of rows, because this screen can
            // only list devices already paired in Android settings.
            if (devices.isEmpty()) {
                Text(
                    "Нет сопряжённых устройств. Спарьте адаптер газового ЭБУ в " +
                        "настройках Bluetooth Android и нажмите «Обновить список».",
                    color = warningAmber,
                    fontSize = 12.sp
                )
            } else {
                // Each row is tappable only when not busy and not connected, so a tap cannot start
                // a second connect while one is running or already established. The lambda is
                // remembered per device.
                devices.forEach { device ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceDark, RoundedCornerShape(8.dp))
                            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy && !connected,
                                onClick = remember(viewModel, device) { { viewModel.connect(device) } })
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(device.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text(device.address, color = textSecondary, fontSize = 11.sp)
                        }
                        // Every row shows the same busy marker, because busy is one shared flag
                        // and is not tracked per device.
                        Text(
                            text = if (busy) "…" else "Подключить",
                            color = iconCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // The status text comes straight from the view model; only its colour is worked out
            // here.
            Text(
                text = status,
                color = when {
                    // Checked first, so a connected link is green even when the status text also
                    // matches the error keywords.
                    connected -> statusGreen
                    // Matching is case-sensitive and needs the trailing space, so "Не подключено"
                    // turns red while "нет данных" keeps the neutral colour.
                    status.startsWith("Ошибка") || status.contains("Не ") -> dangerRed
                    else -> textSecondary
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )

            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Автоопрос Digitronic / STAG iQ (протокол 0xD2)", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 13.sp)
                    // Toggling this also changes the mode label below the cards and enables or
                    // disables both fault-code buttons.
                    Switch(checked = autoPoll, onCheckedChange = remember(viewModel) { { enabled: Boolean -> viewModel.setAutoPollEnabled(enabled) } })
                }
                Text(
                    "Подтверждён по HCI-логу GBO-4: давление, MAP, редуктор, газ, впрыск 6 цил., RPM, АКБ.",
                    color = textSecondary,
                    fontSize = 11.sp
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Показания газового блока", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Copies the delegated state into a local val, so one snapshot of the reading is
                // used for all cards in this pass.
                val currentReading = reading
                // Locale.US keeps a dot as the decimal separator whatever the device language is,
                // so 1.234 becomes "1.23 бар"; a null reading or field shows a dash.
                val pressure = currentReading?.pressureBar?.let { "%.2f бар".format(Locale.US, it) } ?: "—"
                val map = currentReading?.mapBar?.let { "%.2f бар".format(Locale.US, it) } ?: "—"
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetricCard("Давление газа", pressure, modifier = Modifier.weight(1f), valueColor = iconCyan)
                    MetricCard("MAP впуска", map, modifier = Modifier.weight(1f), valueColor = warningAmber)
                }
                // %.0f rounds to whole degrees, so 45.6 shows as "46 °C".
                val reducer = currentReading?.reducerTempC?.let { "%.0f °C".format(Locale.US, it) } ?: "—"
                val gasTemp = currentReading?.gasTempC?.let { "%.0f °C".format(Locale.US, it) } ?: "—"
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetricCard("Редуктор", reducer, modifier = Modifier.weight(1f), valueColor = statusGreen)
                    MetricCard("Темп. газа", gasTemp, modifier = Modifier.weight(1f), valueColor = iconCyan)
                }
                val injector = currentReading?.injectorMs?.let { "%.2f мс".format(Locale.US, it) } ?: "—"
                // The petrol injector time is the gas injector card's subtitle, and it shows "Нет
                // данных" when the value is absent.
                val petrolInj = currentReading?.petrolInjectorMs?.let { "Бенз: %.2f мс".format(Locale.US, it) } ?: "Нет данных"
                val rpm = currentReading?.rpm?.let { "$it об/м" } ?: "—"
                // Joins voltage and frame count, so 12.345 V and 17 frames give "12.35 В • кадров:
                // 17". Without a voltage only "Кадров: 17" is shown.
                val bat = currentReading?.batteryV?.let { "%.2f В • кадров: %d".format(Locale.US, it, frameCount) } ?: "Кадров: $frameCount"
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    MetricCard("Впрыск газа", injector, petrolInj, modifier = Modifier.weight(1f), valueColor = textPrimary)
                    MetricCard("Обороты / АКБ", rpm, bat, modifier = Modifier.weight(1f), valueColor = textSecondary)
                }
                // The label depends only on the auto-poll switch: auto-poll on means protocol
                // polling, off means raw sniffing.
                val mode = if (autoPoll) "Digitronic / STAG" else "Сырой сниффер"
                // A blank last frame, including one that is only whitespace, is shown as a dash.
                Text(
                    "Режим: $mode. Последний кадр: ${lastFrame.ifBlank { "—" }}",
                    color = textSecondary,
                    fontSize = 10.sp
                )
            }

            // --- Ручной STAG-запрос ---
            val hexText = hexInput.value
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each edit is uppercased, stripped down to digits, A–F and spaces, then cut to 64
                // characters, so typing "d2 0g1x" leaves "D2 01". The remembered lambda has no
                // keys and captures hexInput, which is itself remembered, so it never goes stale.
                OutlinedTextField(
                    value = hexText,
                    onValueChange = remember { { input: String ->
                        hexInput.value = input.uppercase(Locale.US).filter { it.isDigit() || it in 'A'..'F' || it == ' ' }.take(64)
                    } },
                    modifier = Modifier.weight(1f),
                    label = { Text("STAG hex-запрос") },
                    singleLine = true
                )
                // Reads hexInput.value when clicked rather than the hexText captured during
                // composition. Because the lambda is remembered only per viewModel, this is what
                // makes it send the latest text. It is enabled whenever connected, even if the
                // field is empty.
                Button(
                    onClick = remember(viewModel) { { viewModel.sendHex(hexInput.value) } },
                    enabled = connected,
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) {
                    Text("Прочитать")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Needs both a connection and auto-poll, because the screen labels any mode
                // without auto-poll as raw sniffing.
                Button(
                    onClick = remember(viewModel) { { viewModel.readGasDtcs() } },
                    modifier = Modifier.weight(1f),
                    enabled = connected && autoPoll,
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) {
                    Text("Считать ошибки")
                }
                // Has the same enable rule as the read button, but it only raises the confirmation
                // flag.
                OutlinedButton(
                    onClick = remember { { confirmClearDtcs.value = true } },
                    modifier = Modifier.weight(1f),
                    enabled = connected && autoPoll
                ) {
                    Text("Сбросить ошибки")
                }
            }
            // The dialog stays visible as long as the flag is true, including across
            // recompositions caused by new readings.
            if (confirmClearDtcs.value) {
                // Confirm clears the codes first and then hides the dialog; dismiss only hides it,
                // so closing the dialog never triggers a clear.
                SafetyConfirmDialog(
                    title = "Сброс ошибок ГБО",
                    message = "Будут стёрты сохранённые коды неисправностей газового ЭБУ (0x41). " +
                        "Продолжайте только после того, как считали и записали коды: после сброса они могут исчезнуть.",
                    confirmText = "Сбросить",
                    isDanger = true,
                    onConfirm = remember(viewModel) { { viewModel.clearGasDtcs(); confirmClearDtcs.value = false } },
                    onDismiss = remember { { confirmClearDtcs.value = false } }
                )
            }
            // A local copy lets the nullable state be smart-cast to String inside the block.
            val currentErrorStatus = errorStatus
            if (currentErrorStatus != null) {
                // The check ignores case: a message containing "не обнаружено" is shown in green,
                // and every other non-null message is shown in amber.
                Text(
                    currentErrorStatus,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(8.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    color = if (currentErrorStatus.contains("не обнаружено", true)) statusGreen else warningAmber,
                    fontSize = 12.sp
                )
            }

            // --- Лог и сброс ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Persisting the log is left entirely to the view model; the screen shows no
                // result here.
                OutlinedButton(
                    onClick = remember(viewModel) { { viewModel.saveLog() } },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Сохранить лог")
                }
                // Clearing empties the log flow, which brings the placeholder text back below.
                OutlinedButton(
                    onClick = remember(viewModel) { { viewModel.clearLog() } },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Очистить лог")
                }
            }
            // The header counts every log entry, even though the list below shows at most the last
            // 80.
            Text(
                "Лог обмена (${log.size})",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(8.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty log shows a placeholder instead of an empty bordered box.
                if (log.isEmpty()) {
                    Text("Пока пусто — подключитесь к адаптеру.", color = textSecondary, fontSize = 11.sp)
                } else {
                    log.takeLast(80).forEach { line ->
                        Text(
                            text = line,
                            color = if (line.startsWith("←")) iconCyan else textSecondary,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
