/*
 * Renders a terminal screen for an ELM327 adapter with four stacked sections: preset command
 * chips, a CAN monitor panel with timed start buttons, a scrolling log of timestamped lines, and
 * an input row with send and clear buttons. The screen keeps only the text being typed and the
 * log's scroll position. The log lines, connection status and voltage come from the caller. Every
 * user action goes back out through the onSendCommand, onClear or onStartCanMonitor callbacks, so
 * the caller must update lines for the log to change.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.TerminalLine
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.ui.components.CyanTopBar
import java.util.Locale

/**
 * onStartCanMonitor defaults to an empty lambda, so a caller that omits it still gets CAN buttons,
 * but tapping them does nothing.
 */
@Composable
fun TerminalScreen(
    lines: List<TerminalLine>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onSendCommand: (String) -> Unit,
    onClear: () -> Unit,
    onStartCanMonitor: (Int) -> Unit = {}
) {
    // Holds the text being typed. The onValueChange handler keeps it upper-cased, and the send
    // button empties it after a successful send.
    var inputCmd by remember { mutableStateOf("") }
    // Shared by the auto-scroll effect and the LazyColumn, so the effect can move the visible log.
    val listState = rememberLazyListState()

    // Авто-скролл при новом сообщении
    LaunchedEffect(lines.size) {
        // The effect is keyed on the line count, so it re-runs only when the count changes. A
        // different list of the same size does not scroll. An empty list skips the scroll because
        // lastIndex would be -1. With 5 lines it scrolls to index 4.
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
    }

    // Кнопки быстрых команд
    val quickCmds = listOf("ATI", "ATRV", "ATDP", "ATSP6", "0100", "ATSH7E1", "2101", "ATSH745", "ATSH7E0")

    // imePadding plus navigationBarsPadding keep the input row above the keyboard and the
    // navigation bar.
    Column(Modifier.fillMaxSize().background(bgDark)
        .imePadding().navigationBarsPadding()) {

        CyanTopBar(
            title = "Терминал ELM327",
            onBack = onBack,
            batteryVoltage = batteryVoltage,
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )

        // Быстрые команды (горизонтальная прокрутка)
        Row(
            Modifier.fillMaxWidth()
                .background(surfaceDark)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip sends its command text as-is through onSendCommand and leaves inputCmd
            // untouched.
            quickCmds.forEach { cmd ->
                SuggestionChip(
                    onClick = { onSendCommand(cmd) },
                    label = { Text(cmd, color = iconCyan, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
                )
            }
        }

        // Монитор CAN (ATMA): запуск на 3, 5 или 10 секунд,
        // кнопки активны только при установленном подключении.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .background(surfaceDark, RoundedCornerShape(8.dp))
                .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Монитор CAN (ATMA)", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Сырые кадры с шины за N секунд. Поток идёт в текущем протоколе адаптера и попадает в журнал ниже.",
                color = textSecondary, fontSize = 11.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button passes its duration in seconds, for example 5, to onStartCanMonitor.
                listOf(3, 5, 10).forEach { sec ->
                    OutlinedButton(
                        onClick = { onStartCanMonitor(sec) },
                        enabled = connectionStatus == ConnectionStatus.CONNECTED
                    ) {
                        // Shows the duration with a seconds suffix, for example "10 с".
                        Text("$sec с", color = iconCyan, fontSize = 12.sp)
                    }
                }
            }
        }

        // Лог
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // No key is supplied, so rows are identified by their position in lines.
            items(lines) { line ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(5.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The timestamp string is shown exactly as the caller formatted it.
                    Text(
                        line.timestamp,
                        color = textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace
                    )
                    // Shares the row with the timestamp and is not truncated here, so long
                    // responses wrap within the remaining width.
                    Text(
                        line.text,
                        color = textPrimary,
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // Ввод команды
        Row(
            Modifier.fillMaxWidth()
                .background(surfaceDark)
                .border(1.dp, dividerColor, RoundedCornerShape(0.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            OutlinedTextField(
                value = inputCmd,
                onValueChange = { inputCmd = it.uppercase(Locale.US) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("ATI или 2101") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = CyanHeader,
                    unfocusedBorderColor = dividerColor
                )
            )
            Button(
                onClick = { if (inputCmd.isNotBlank()) { onSendCommand(inputCmd); inputCmd = "" } },
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
            ) { Text("▶") }
            // Calls onClear directly. The typed text is left in the field, and the log empties
            // only if the caller clears lines.
            OutlinedButton(onClick = onClear) { Text("🗑") }
        }
    }
}
