/*
 * Holds the latest gas reading, connection flag and error text as process-wide state flows:
 * writers call the setters, and readers collect the read-only views.
 */
package com.velmevex.consultdiag.protocol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton-мост между ридером газового ЭБУ и UI.
 * Ридер публикует сюда последние прочитанные данные, UI их читает.
 */
object GasLiveBridge {
    private val _reading = MutableStateFlow<GasEcuReading?>(null)
    val reading: StateFlow<GasEcuReading?> = _reading.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _errorStatus = MutableStateFlow<String?>(null)
    val errorStatus: StateFlow<String?> = _errorStatus.asStateFlow()

    fun publish(reading: GasEcuReading?) { _reading.value = reading }
    fun publishErrors(statusText: String?) { _errorStatus.value = statusText }
    fun setConnected(connected: Boolean) {
        _connected.value = connected
        // A disconnect clears the reading and error text so collectors see no stale data;
        // reconnecting leaves both null until the next publish.
        if (!connected) {
            _reading.value = null
            _errorStatus.value = null
        }
    }
}
