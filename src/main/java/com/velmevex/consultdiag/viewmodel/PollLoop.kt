package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.GasAdapterTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Цикл периодической отправки кадров опроса, пока включён автоопрос и канал подключён. */
internal suspend fun CoroutineScope.pollLoop(
    source: GasAdapterTransport,
    model: GasAdapterViewModel,
    frames: List<String>,
) {
    var txCount = 0
    // Auto-poll is checked only between rounds, so a started round sends all its frames unless the
    // channel drops.
    while (isActive && source.isConnected && model._autoPollEnabled.value) {
        for (hex in frames) {
            if (!isActive || !source.isConnected) break
            val ok = source.writeHex(hex)
            // Failed writes count too, so they use up the three logged slots.
            txCount++
            if (!ok) {
                model.appendLog("!!! TX #$txCount не записан (канал закрыт)")
            } else if (txCount <= 3) {
                // Логируем только первые три кадра
                model.appendLog("→ [опрос #$txCount] $hex")
            }
        }
        // Пауза 700 мс между циклами опроса
        delay(700)
    }
}
