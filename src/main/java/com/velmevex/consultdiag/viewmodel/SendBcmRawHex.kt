/*
 * Sends a raw hex command to the BCM and records the reply in both status fields, leaving the
 * other BCM data as it was.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun DiagnosticViewModel.sendBcmRawHex(proto: NissanConsultProtocol, hexCommand: String) {
    val result = proto.sendBcmRawHex(_vehicleProfile.value, hexCommand)
    if (result.isSuccess) {
        val msg = result.getOrThrow()
        _bcmData.value = _bcmData.value.copy(lastActionStatus = msg)
        _statusMessage.value = msg
    }
    result.exceptionOrNull()?.let { e ->
        _bcmData.value = _bcmData.value.copy(lastActionStatus = "Ошибка: ${e.message}")
        _statusMessage.value = e.message
    }
}
