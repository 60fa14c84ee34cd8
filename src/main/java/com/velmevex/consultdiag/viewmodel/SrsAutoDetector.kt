/*
 * Runs SRS detection on the current vehicle profile, saves a changed CAN pair, and reads SRS data
 * after both success and failure.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/**
 * Автоопределение блока SRS: сохраняет найденные CAN-адреса в профиль и читает данные блока,
 * в том числе при неудачном определении.
 */
internal class SrsAutoDetector(private val protocol: NissanConsultProtocol, private val model: DiagnosticViewModel) {
    suspend fun detect() {
        protocol.autoDetectSrsModule(model._vehicleProfile.value).onSuccess { name ->
            val srsCan = protocol.detectedSrsCan
            if (srsCan != null) {
                val (tx, rx) = srsCan
                val current = model._vehicleProfile.value.addresses
                if (current.srsTx != tx || current.srsRx != rx) {
                    model.updateCanAddresses(current.copy(srsTx = tx, srsRx = rx))
                }
            }
            model._statusMessage.value = "$name (сохранено в профиль)"
            // Reads with the profile fetched again after the possible update.
            model._srsData.value = protocol.readSrsData(model._vehicleProfile.value)
        }.onFailure { e -> model._statusMessage.value = e.message; model._srsData.value = protocol.readSrsData(model._vehicleProfile.value) }
    }
}
