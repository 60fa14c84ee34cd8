/*
 * Shows the user's alert rules, each tied to a sensor, and a dialog for adding new ones, but does
 * not own the rule list. AlertRulesSection gets the current rules and reports each toggle, delete
 * or add as a whole new list through onRulesChange. The caller must keep that list and pass it
 * back before the screen changes. The only local state in the section is whether the dialog is
 * open. AddRuleDialog keeps its own form state, checks the sensor and threshold on save, and
 * returns a complete AlertRule through onAdd.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.AlertComparator
import com.velmevex.consultdiag.analysis.AlertRule
import com.velmevex.consultdiag.analysis.AlertRuleCodec
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.theme.surfaceElevated
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.tr

/**
 * Пользовательские правила тревог «датчик ↔ порог + голос». Список правил с
 * переключателем вкл/выкл, удалением и диалогом «Добавить тревогу».
 */
@Composable
fun AlertRulesSection(
    rules: List<AlertRule>,
    sensors: List<SensorItem>,
    onRulesChange: (List<AlertRule>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag opens AddRuleDialog, and both the add and dismiss paths set it back to false.
    var adding by remember { mutableStateOf(false) }
    val lang = LocalAppLanguage.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rules.forEach { rule ->
            val sensor = sensors.firstOrNull { it.id == rule.sensorId }
            // If the rule's sensor is not in the list, or its name is blank, the raw sensorId is
            // shown instead, so the row still renders.
            val sensorName = sensor?.name?.takeIf { it.isNotBlank() } ?: rule.sensorId
            // A missing unit becomes an empty string, which skips the unit suffix below.
            val unit = sensor?.unit?.trim().orEmpty()
            Row(
                Modifier.fillMaxWidth()
                    .background(surfaceElevated, RoundedCornerShape(6.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(rule.labelRu, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        buildString {
                            // For a sensor "Coolant" with unit "°C", comparator ABOVE, threshold
                            // 105.0 and voice on, this builds "Coolant > 105.0 °C • voice".
                            append(sensorName).append(' ')
                            // Any comparator other than ABOVE is shown as '<'.
                            append(if (rule.comparator == AlertComparator.ABOVE) '>' else '<')
                            append(' ').append(rule.threshold)
                            if (unit.isNotEmpty()) append(' ').append(unit)
                            if (rule.speak) append(" • ").append(tr("голос", "voice", lang))
                        },
                        color = textSecondary, fontSize = 10.sp,
                    )
                }
                // The switch does not change the rule in place. It rebuilds the list, copying only
                // the rules whose id matches, with the new enabled value.
                Switch(
                    checked = rule.enabled,
                    onCheckedChange = { on ->
                        onRulesChange(rules.map { if (it.id == rule.id) it.copy(enabled = on) else it })
                    },
                )
                // Deletion filters by id, so it removes every rule that shares this id.
                TextButton(onClick = { onRulesChange(rules.filter { it.id != rule.id }) }) {
                    Text("✕", color = dangerRed, fontSize = 12.sp)
                }
            }
        }
        OutlinedButton(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) {
            Text(tr("Добавить тревогу", "Add alert", lang), fontSize = 12.sp)
        }

        // The dialog is composed only while adding is true, so its remembered form state is
        // dropped on close and each opening starts fresh.
        if (adding) {
            // The new rule is appended to the rules list captured in this composition, then the
            // dialog is closed.
            AddRuleDialog(
                sensors = sensors,
                onAdd = { rule -> onRulesChange(rules + rule); adding = false },
                onDismiss = { adding = false },
            )
        }
    }
}

@Composable
private fun AddRuleDialog(
    sensors: List<SensorItem>,
    onAdd: (AlertRule) -> Unit,
    onDismiss: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    // Sensors with a blank id are left out, so they can never be picked as a rule's target.
    val usable = remember(sensors) { sensors.filter { it.id.isNotBlank() } }
    // The first usable sensor is preselected. If there is none, sensorId stays empty and Save only
    // shows the error.
    var sensorId by remember { mutableStateOf(usable.firstOrNull()?.id.orEmpty()) }
    // The label starts as the preselected sensor's name. Picking another sensor below overwrites
    // any label the user typed.
    var label by remember { mutableStateOf(usable.firstOrNull()?.name.orEmpty()) }
    // The threshold starts empty, so Save fails until a number is entered.
    var threshold by remember { mutableStateOf("") }
    var above by remember { mutableStateOf(true) }
    var speak by remember { mutableStateOf(true) }
    // Cooldown is kept as raw text and parsed only on save.
    var cooldown by remember { mutableStateOf("60") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceElevated,
        title = { Text(tr("Новая тревога", "New alert", lang), color = textPrimary) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr("Датчик", "Sensor", lang), color = textSecondary, fontSize = 11.sp)
                // Each sensor button sets both the target id and the label at once.
                usable.forEach { s ->
                    OutlinedButton(
                        onClick = { sensorId = s.id; label = s.name },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                    ) { Text(s.name, color = textPrimary) }
                }
                TextField(
                    value = label, onValueChange = { label = it },
                    label = { Text(tr("Название", "Label", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextField(
                    value = threshold, onValueChange = { threshold = it },
                    label = { Text(tr("Порог", "Threshold", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Square brackets mark the comparator that is currently selected.
                    OutlinedButton(onClick = { above = true }) { Text(if (above) "[>]" else ">") }
                    OutlinedButton(onClick = { above = false }) { Text(if (above) "<" else "[<]") }
                    OutlinedButton(onClick = { speak = !speak }) { Text(tr("голос", "voice", lang) + if (speak) " ✓" else "") }
                }
                TextField(
                    value = cooldown, onValueChange = { cooldown = it },
                    label = { Text(tr("Пауза, сек", "Cooldown, s", lang)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Once set, the error stays until the next Save press, because editing fields does
                // not clear it.
                error?.let { Text(it, color = dangerRed, fontSize = 11.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val th = threshold.trim().replace(',', '.').toDoubleOrNull()
                    if (sensorId.isBlank() || th == null) {
                        // The threshold is trimmed and a decimal comma becomes a dot, so " 3,5 "
                        // parses as 3.5. Text such as "abc" gives null and leads here.
                        error = tr("Выберите датчик и введите число", "Pick a sensor and a number", lang)
                    } else {
                        // The rule gets a fresh id from AlertRuleCodec and always starts enabled.
                        // A blank label falls back to sensorId. A cooldown that is not an integer,
                        // such as "1.5" or "", becomes 60. Closing the dialog is left to the
                        // caller's onAdd.
                        onAdd(
                            AlertRule(
                                id = AlertRuleCodec.newId(),
                                sensorId = sensorId,
                                labelRu = label.ifBlank { sensorId },
                                comparator = if (above) AlertComparator.ABOVE else AlertComparator.BELOW,
                                threshold = th,
                                cooldownSec = cooldown.trim().toIntOrNull() ?: 60,
                                enabled = true,
                                speak = speak,
                            ),
                        )
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
            ) { Text(tr("Сохранить", "Save", lang)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена", "Cancel", lang)) } },
    )
}
