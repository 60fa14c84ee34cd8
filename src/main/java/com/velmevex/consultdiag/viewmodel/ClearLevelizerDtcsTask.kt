/*
 * Clears the levelizer fault codes on the configured bus and addresses, shows the outcome as
 * status, and then reads the levelizer again.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal class ClearLevelizerDtcsTask(
    private val protocol: NissanConsultProtocol,
    private val viewModel: DiagnosticViewModel,
    private val target: DiagnosticViewModel.LevelizerTargetConfig,
) {
    suspend fun run() {
        val result = protocol.clearLevelizerDtcs(
            viewModel._vehicleProfile.value,
            target.isKLine,
            target.txHex,
            target.rxHex
        )
        // A failure whose message is null shows the fixed Russian fallback text instead.
        viewModel._statusMessage.value = result.fold(
            onSuccess = { it },
            onFailure = { it.message ?: "Не удалось очистить ошибки" }
        )
        // Runs after both success and failure, so the levelizer is read again even when clearing
        // failed.
        viewModel.readLevelizerOnce()
    }
}
