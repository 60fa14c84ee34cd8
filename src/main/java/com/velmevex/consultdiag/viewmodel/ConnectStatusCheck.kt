/*
 * After a 4 s wait, reports silence if still connected and the frame count still equals the value
 * captured at connect, e.g. 12 then 12.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.GasAdapterTarget
import kotlinx.coroutines.delay

internal suspend fun GasAdapterViewModel.connectStatusCheck(framesAtConnect: Int, target: GasAdapterTarget) {
    delay(4_000)
    if (_connected.value && _frameCount.value == framesAtConnect) {
        _status.value =
            "Подключено, но кадры не приходят — проверьте зажигание и провод"
        _errorStatus.value = "Нет входящих кадров от ${target.name} за 4 с"
    }
}
