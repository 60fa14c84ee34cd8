/*
 * Clears a module's fault codes at the given transmit and receive addresses, then publishes a
 * status message and the refreshed module detail through the view model's state.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal class ClearExtraModuleDtcsTask(
    private val protocol: NissanConsultProtocol,
    private val viewModel: DiagnosticViewModel,
    private val detail: ExtraModuleDetail,
) {
    suspend fun run() {
        // The clear returns a Result: on success its message becomes the status and the module is
        // read again; on failure the exception's message, which can be null, becomes the status
        // and the detail stays unchanged.
        protocol.clearExtraModuleDtcs(
            viewModel._vehicleProfile.value, detail.txHex, detail.rxHex, detail.nameRu
        ).fold(
            onSuccess = { msg ->
                viewModel._statusMessage.value = msg
                // Re-read the module; if that fails, keep the old detail with an emptied list
                viewModel._extraModuleDetail.value =
                    runCatching {
                        // Any exception thrown by this read becomes null through getOrNull, so the
                        // emptied copy is used instead.
                        protocol.readExtraModuleDetail(
                            viewModel._vehicleProfile.value, detail.nameRu, detail.txHex, detail.rxHex
                        )
                    }.getOrNull() ?: detail.copy(candidateHits = emptyList())
            },
            onFailure = { err -> viewModel._statusMessage.value = err.message }
        )
    }
}
