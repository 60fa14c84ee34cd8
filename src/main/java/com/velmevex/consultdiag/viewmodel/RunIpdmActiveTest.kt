package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun runIpdmActiveTest(
    protocol: NissanConsultProtocol,
    model: DiagnosticViewModel,
    commandHex: String,
    titleRu: String,
) {
    val result = protocol.executeIpdmActiveTest(model._vehicleProfile.value, commandHex, titleRu)
    // Unlike the BCM test, success does not re-read data; only lastActionStatus on the existing BCM
    // data changes.
    result.onSuccess { messageRu ->
        model._bcmData.value =
            model._bcmData.value.copy(
                lastActionStatus = messageRu,
            )
        model._statusMessage.value = messageRu
    }
    result.onFailure { e ->
        model._bcmData.value =
            model._bcmData.value.copy(lastActionStatus = "Ошибка: ${e.message}")
        model._statusMessage.value = e.message
    }
}
