package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BcmActiveCommand
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun runBcmActiveTest(
    protocol: NissanConsultProtocol,
    model: DiagnosticViewModel,
    command: BcmActiveCommand,
) {
    val result = protocol.executeBcmActiveTest(model._vehicleProfile.value, command)
    // On success the BCM data is re-read after the test, with the test message attached as
    // lastActionStatus.
    result.onSuccess { messageRu ->
        model._bcmData.value =
            protocol.readBcmData(model._vehicleProfile.value).copy(
                lastActionStatus = messageRu,
            )
        model._statusMessage.value = messageRu
    }
    // On failure the old readings stay and only lastActionStatus changes.
    result.onFailure { e ->
        model._bcmData.value =
            model._bcmData.value.copy(lastActionStatus = "Ошибка: ${e.message}")
        model._statusMessage.value = e.message
    }
}
