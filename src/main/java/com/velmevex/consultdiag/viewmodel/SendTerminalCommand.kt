/*
 * Appends a terminal command's reply, or its error, to the terminal log.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.TerminalLine
import java.util.concurrent.CancellationException

internal suspend fun DiagnosticViewModel.sendTerminalCommand(
    proto: com.velmevex.consultdiag.protocol.NissanConsultProtocol,
    trimmed: String,
) {
    try {
        // Carriage returns become newlines and a blank reply becomes a placeholder, so a line is
        // always appended on success.
        val resp = proto.sendTerminalCommand(trimmed)
            .replace("\r", "\n")
            .trim()
            .ifEmpty { "(пустой ответ)" }
        appendTerminalLine(TerminalLine(nowTime(), resp, false))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        appendTerminalLine(TerminalLine(nowTime(), "Ошибка: ${e.message}", false, true))
    }
}
