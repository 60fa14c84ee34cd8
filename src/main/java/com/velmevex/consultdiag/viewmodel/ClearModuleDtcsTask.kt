/*
 * Clears one module's fault codes and, only when that succeeds, rescans the same module so the
 * view reflects the cleared state.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal class ClearModuleDtcsTask(
    private val protocol: NissanConsultProtocol,
    private val viewModel: DiagnosticViewModel,
    private val module: EcuModule,
) {
    suspend fun run() {
        // On failure only the status changes, set to the exception's message, which can be null.
        protocol.clearDtcsForModule(viewModel._vehicleProfile.value, module).fold(
            onSuccess = {
                viewModel._statusMessage.value = it
                viewModel.scanModuleDtcs(module)
            },
            onFailure = { viewModel._statusMessage.value = it.message }
        )
    }
}
