/*
 * Runs ABS detection on the current vehicle profile; on success it stores a changed tx/rx CAN
 * pair, reports it and reads ABS data, and on failure it shows only the error message.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

/**
 * Автоопределение блока ABS: сохраняет найденные CAN-адреса в профиль и читает данные блока.
 */
internal class AbsAutoDetector(private val protocol: NissanConsultProtocol, private val model: DiagnosticViewModel) {
    suspend fun detect() {
        protocol.autoDetectAbsModule(model._vehicleProfile.value).onSuccess { (tx, rx) ->
            val current = model._vehicleProfile.value.addresses
            // Only a pair that differs from the stored one is written back.
            if (current.absTx != tx || current.absRx != rx) {
                model.updateCanAddresses(current.copy(absTx = tx, absRx = rx))
            }
            model._statusMessage.value = "Найден блок ABS на CAN $tx/$rx (сохранено)"
            model._absData.value = protocol.readAbsData(model._vehicleProfile.value)
        }.onFailure { e -> model._statusMessage.value = e.message }
    }
}
