/*
 * Renders a column of settings rows for vehicle-diagnostic features and, below it, at most one
 * modal dialog, chosen by the local `open` state. Each row either flips a flag through a switch or
 * opens its dialog, and every dialog's close or save path sets `open` back to NONE. Changes leave
 * only through `onUpdateAppSettings` as a copy of `appSettings` with one field replaced, often a
 * re-encoded JSON string. The section decodes alert rules and maintenance marks from those strings
 * inside keyed `remember` blocks, so the decoded values refresh when the caller passes new
 * settings. Building the PDF and selecting a profile are left to the caller's callbacks, while
 * sharing the PDF and reading crash reports happen here.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.AlertRule
import com.velmevex.consultdiag.analysis.AlertRuleCodec
import com.velmevex.consultdiag.analysis.MaintenanceSchedule
import com.velmevex.consultdiag.data.CrashReporter
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.surfaceElevated
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.tr
import java.io.File

/**
 * Блоки настроек: автодетект профиля по VIN, универсальный OBD-II режим,
 * редактор тревог, автозапись лога, журнал ТО, PDF-отчёт, журнал сбоев.
 * Самодостаточный модуль: рендерит строки-кнопки и модальные диалоги сам,
 * колбэки внешние.
 */
@Composable
fun SettingsFeaturesSection(
    appSettings: AppSettings,
    sensors: List<SensorItem>,
    onUpdateAppSettings: (AppSettings) -> Unit,
    onSelectProfile: (VehicleProfile) -> Unit,
    onBuildPdf: (String) -> File?,
    modifier: Modifier = Modifier,
) {
    // The context is needed for `CrashReporter` and for the FileProvider URI and chooser launch in
    // the PDF share path.
    val context = LocalContext.current
    // Rows pass `lang` to `tr` explicitly, while the dialog composables call `tr` without it.
    val lang = LocalAppLanguage.current

    // Each dialog branch below reads this value, and each close or save resets it to NONE. Because
    // it is plain remembered state, it resets to NONE whenever the section leaves composition.
    var open by remember { mutableStateOf(FeaturesDialog.NONE) }
    var maintTick by remember { mutableIntStateOf(0) }   // принудительный пересчёт списка ТО

    // ─── Тревоги ─────────────────────────────────────────────────────────────
    val rules = remember(appSettings.alertRulesJson) {
        // If the stored JSON decodes to an empty list, the defaults are used instead. So saving a
        // list with every rule removed shows the defaults again on the next decode.
        AlertRuleCodec.decode(appSettings.alertRulesJson).ifEmpty { AlertRuleCodec.defaultRules }
    }

    // ─── ТО ──────────────────────────────────────────────────────────────────
    val marks = remember(appSettings.maintenanceMarksJson) {
        // This is decoded once per distinct JSON string and shared by the due evaluation and by
        // `onMark`, which appends to it.
        MaintenanceSchedule.decodeMarks(appSettings.maintenanceMarksJson)
    }
    // The current time is read inside the block, so the due list moves forward in time only when
    // the marks JSON, the odometer or `maintTick` changes, not on every recomposition. The last
    // argument is true only for a gas filter interval above zero, so an interval of 0 passes
    // false.
    val due = remember(appSettings.maintenanceMarksJson, appSettings.odometerKm, maintTick) {
        MaintenanceSchedule.evaluate(
            appSettings.odometerKm,
            System.currentTimeMillis(),
            marks,
            appSettings.gasMaintenance.filterIntervalKm > 0.0,
        )
    }
    // This takes the severity of the first due entry. An empty list yields 0, which the row maps
    // to no highlight colour.
    val worstSeverity = due.firstOrNull()?.severity ?: 0

    Column(modifier.fillMaxWidth()) {
        // The switch shows `appSettings` as given, so it only appears flipped once the caller
        // feeds back the updated settings.
        FeatureRow(
            title = tr("Автоподбор профиля по VIN", "Auto-select profile by VIN", lang),
            subtitle = if (appSettings.autoSelectProfileByVin)
                tr("Включено: профиль подбирается, когда VIN прочитан из ЭБУ",
                    "On: profile picked from ECU VIN", lang)
            else tr("Выключено: профиль выбирается вручную", "Off: manual profile selection", lang),
            trailing = {
                Switch(
                    checked = appSettings.autoSelectProfileByVin,
                    onCheckedChange = { onUpdateAppSettings(appSettings.copy(autoSelectProfileByVin = it)) },
                )
            },
        )
        // Turning the mode on writes the flag first and then selects the universal preset profile.
        // Turning it off only clears the flag and leaves the current profile as it is.
        FeatureRow(
            title = tr("Универсальный режим OBD-II", "Universal OBD-II mode", lang),
            subtitle = if (appSettings.obdUniversalMode)
                tr("Включён: Nissan-разделы скрыты, работают стандартные PID", "On: Nissan screens hidden, standard PIDs", lang)
            else tr("Выключен: полный набор функций Nissan", "Off: full Nissan feature set", lang),
            trailing = {
                Switch(
                    checked = appSettings.obdUniversalMode,
                    onCheckedChange = {
                        onUpdateAppSettings(appSettings.copy(obdUniversalMode = it))
                        if (it) onSelectProfile(VehiclePresets.obd2Universal)
                    },
                )
            },
        )
        // The subtitle counts enabled rules against the total, for example "Rules: 3 of 5". When
        // stored rules decode empty, these counts come from the default rules.
        FeatureRow(
            title = tr("Тревоги по параметрам", "Parameter alerts", lang),
            subtitle = tr("Правил: ${rules.count { r -> r.enabled }} из ${rules.size}",
                "Rules: ${rules.count { r -> r.enabled }} of ${rules.size}", lang),
            onClick = { open = FeaturesDialog.ALERTS },
        )
        FeatureRow(
            title = tr("Автозапись лога по событию", "Event-triggered logging", lang),
            subtitle = if (appSettings.triggerLogEnabled)
                tr("Включено: запись стартует сама при перегреве, обеднении или пропусках",
                    "On: recording starts on overheat, lean mix or misfires", lang)
            else tr("Выключено: запись только вручную", "Off: manual recording only", lang),
            trailing = {
                Switch(
                    checked = appSettings.triggerLogEnabled,
                    onCheckedChange = { onUpdateAppSettings(appSettings.copy(triggerLogEnabled = it)) },
                )
            },
        )
        // The subtitle uses the first due entry's Russian title and detail fields whatever the
        // language, and only the fallback text is translated. A severity of 1 gives amber, 2 gives
        // red, and any other value passes null, so FeatureRow falls back to the primary text
        // colour.
        FeatureRow(
            title = tr("Напоминания ТО", "Maintenance reminders", lang),
            subtitle = due.firstOrNull()?.let { "${it.titleRu}: ${it.detailRu}" }
                ?: tr("Отметок нет", "No records", lang),
            severityColor = when (worstSeverity) {
                1 -> warningAmber
                2 -> dangerRed
                else -> null
            },
            onClick = { open = FeaturesDialog.MAINTENANCE },
        )
        FeatureRow(
            title = tr("PDF-отчёт", "PDF report", lang),
            subtitle = tr("Полный отчёт, только CVT или только ГБО",
                "Full, CVT-only or LPG-only report", lang),
            onClick = { open = FeaturesDialog.PDF },
        )
        // Keyed on the whole settings object and the open dialog, so the crash list is re-read
        // from storage whenever any setting changes or a dialog (such as the crash log, which can
        // clear it) opens or closes, not on every recomposition. With no reports the row shows the
        // "no crashes" text.
        val lastCrash = remember(appSettings, open) { CrashReporter(context).listReports().firstOrNull() }
        // The subtitle shows the name of the first report returned by `listReports`.
        FeatureRow(
            title = tr("Журнал сбоев", "Crash log", lang),
            subtitle = lastCrash?.let { tr("Последний сбой: ${it.name}", "Last crash: ${it.name}", lang) }
                ?: tr("Сбоев не зарегистрировано", "No crashes recorded", lang),
            onClick = { open = FeaturesDialog.CRASH },
        )
    }

    // ─── Диалоги ─────────────────────────────────────────────────────────────
    when (open) {
        // Save encodes the edited list into `alertRulesJson` and closes the dialog. Dismiss closes
        // it without writing anything, which discards the draft.
        FeaturesDialog.ALERTS -> AlertRulesDialog(
            rules = rules,
            sensors = sensors,
            onSave = { updated ->
                onUpdateAppSettings(appSettings.copy(alertRulesJson = AlertRuleCodec.encode(updated)))
                open = FeaturesDialog.NONE
            },
            onDismiss = { open = FeaturesDialog.NONE },
        )
        // The dialog stays open after a mark. Marking appends a new Mark carrying the current
        // odometer and time, so an item marked twice gets two entries. It then writes the encoded
        // list and bumps `maintTick` to recompute `due`.
        FeaturesDialog.MAINTENANCE -> MaintenanceDialog(
            due = due,
            odometerKm = appSettings.odometerKm,
            onMark = { item ->
                val updated = marks + MaintenanceSchedule.Mark(
                    item,
                    appSettings.odometerKm,
                    System.currentTimeMillis(),
                )
                onUpdateAppSettings(appSettings.copy(maintenanceMarksJson = MaintenanceSchedule.encodeMarks(updated)))
                maintTick++
            },
            onDismiss = { open = FeaturesDialog.NONE },
        )
        FeaturesDialog.PDF -> PdfDialog(
            onBuild = onBuildPdf,
            onShare = { file ->
                try {
                    // The authority is the package name plus ".fileprovider", which must match a
                    // FileProvider declared for the app. Any exception from the URI lookup or from
                    // starting the chooser is swallowed by the empty catch, so a failed share
                    // shows nothing to the user.
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        context, "${context.packageName}.fileprovider", file,
                    )
                    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        putExtra(android.content.Intent.EXTRA_STREAM, uri)
                        // This lets the app picked in the chooser read the content URI without
                        // having its own access to the app's files.
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(
                        android.content.Intent.createChooser(send, "PDF")
                    )
                } catch (_: Throwable) {
                }
            },
            onDismiss = { open = FeaturesDialog.NONE },
        )
        FeaturesDialog.CRASH -> CrashDialog(
            onDismiss = { open = FeaturesDialog.NONE },
        )
        // With no dialog selected, nothing is drawn below the rows.
        FeaturesDialog.NONE -> {}
    }
}

// ─── Строка настроек ──────────────────────────────────────────────────────────
@Composable
private fun FeatureRow(
    title: String,
    subtitle: String,
    severityColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The outer padding comes before the background, so the gap between rows stays unfilled. The
    // clickable comes after it, so the touch area matches the card. The inner 12dp pads the
    // content, and rows without `onClick` are not clickable at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(surfaceElevated, RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight gives the texts all the width left after `trailing`, so long subtitles wrap
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = severityColor ?: textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 11.sp)
        }
        trailing?.invoke()
    }
}

// ─── Редактор тревог ──────────────────────────────────────────────────────────
@Composable
private fun AlertRulesDialog(
    rules: List<AlertRule>,
    sensors: List<SensorItem>,
    onSave: (List<AlertRule>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is copied from `rules` once. Because the dialog leaves composition when closed,
    // each reopening starts again from the current rules, and edits stay local until Save.
    val draft = remember { mutableStateOf(rules) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceElevated,
        title = { Text(tr("Тревоги по параметрам", "Parameter alerts")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The section gets the draft and a setter that replaces the whole list. Nothing is
                // persisted until `onSave`.
                AlertRulesSection(
                    draft.value,
                    sensors,
                    { draft.value = it },
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(draft.value) },
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
            ) { Text(tr("Сохранить", "Save")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Отмена", "Cancel")) }
        },
    )
}

// ─── Журнал ТО ────────────────────────────────────────────────────────────────
@Composable
private fun MaintenanceDialog(
    due: List<MaintenanceSchedule.Due>,
    odometerKm: Double,
    onMark: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog only renders `due` and reports marks through `onMark`; the caller recomputes the
    // list and passes a new one in.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceElevated,
        title = { Text(tr("Обслуживание", "Maintenance")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                // `toInt` truncates the odometer, so 12345.9 km shows as 12345.
                Text(
                    tr("Пробег приложения: ${odometerKm.toInt()} км",
                        "App odometer: ${odometerKm.toInt()} km"),
                    color = textSecondary, fontSize = 11.sp,
                )
                // Severity uses the same colour mapping as the maintenance row: 2 is red, 1 is
                // amber, and anything else is the primary colour.
                due.forEach { d ->
                    val color = when (d.severity) {
                        2 -> dangerRed
                        1 -> warningAmber
                        else -> textPrimary
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceElevated, RoundedCornerShape(6.dp))
                            .padding(8.dp),
                    ) {
                        Text(d.titleRu, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(d.detailRu, color = textSecondary, fontSize = 11.sp)
                        // The entry's `item` string is what the mark records, so it identifies the
                        // schedule item.
                        OutlinedButton(onClick = { onMark(d.item) }) {
                            Text(tr("Отметить выполненным", "Mark done"))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("Закрыть", "Close")) }
        },
    )
}

// ─── PDF-отчёт ────────────────────────────────────────────────────────────────
@Composable
private fun PdfDialog(
    onBuild: (String) -> File?,
    onShare: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    // This holds the file from the most recent build. It is null until a build succeeds and is
    // lost when the dialog closes.
    val lastFile = remember { mutableStateOf<File?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceElevated,
        title = { Text(tr("PDF-отчёт", "PDF report")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    tr("Отчёт сохраняется в папку приложения и открывается через «Поделиться».",
                        "The report is saved in app storage and opened via Share."),
                    color = textSecondary, fontSize = 11.sp,
                )
                // The keys FULL, CVT and GAS go to `onBuild` unchanged, and only the labels are
                // translated. Each click overwrites `lastFile` with the result, so a build that
                // returns null also hides the previous file and its share button.
                listOf(
                    "FULL" to tr("Полный отчёт", "Full report"),
                    "CVT" to tr("Только вариатор", "CVT only"),
                    "GAS" to tr("Только ГБО", "LPG only"),
                ).forEach { (key, label) ->
                    OutlinedButton(
                        onClick = { lastFile.value = onBuild(key) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(label) }
                }
                // The file name and share button appear only after a build returned a file.
                lastFile.value?.let { f ->
                    Text(f.name, color = textSecondary, fontSize = 10.sp)
                    Button(
                        onClick = { onShare(f) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                    ) { Text(tr("Поделиться PDF", "Share PDF")) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("Закрыть", "Close")) }
        },
    )
}

// ─── Журнал сбоев ─────────────────────────────────────────────────────────────
@Composable
private fun CrashDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Clear increments this counter, which re-keys `latest` so the report is read again right
    // after clearing.
    val reloadTick = remember { mutableIntStateOf(0) }
    // The reporter and the latest report text are remembered inside the text slot. The report is
    // read once when the dialog opens and again after each Clear, and Clear uses a fresh
    // `CrashReporter` rather than the remembered one.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceElevated,
        title = { Text(tr("Журнал сбоев", "Crash log")) },
        text = {
            val reporter = remember { CrashReporter(context) }
            val latest = remember(reloadTick.intValue) { reporter.readLatest() }
            Column(
                Modifier.verticalScroll(rememberScrollState()),
            ) {
                // Null from `readLatest` is treated as having no crash to show.
                if (latest == null) {
                    Text(
                        tr("Сбоев не зарегистрировано.", "No crashes recorded."),
                        color = textSecondary, fontSize = 12.sp
                    )
                } else {
                    // Only the first 4000 characters are shown, so a 10000-character report
                    // displays just its beginning.
                    Text(latest.take(4000), color = textSecondary, fontSize = 9.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                CrashReporter(context).clear()
                reloadTick.intValue++
            }) { Text(tr("Очистить", "Clear")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("Закрыть", "Close")) }
        },
    )
}
