/*
 * Collects a transport's streams in one coroutine scope: discovery lines (BLE only) and errors run
 * in launched children while frame chunks are collected here, so the call returns only when all
 * collections end or the scope is cancelled. Each chunk is counted, logged and assembled; every
 * complete frame is tried as a reading, then as an error response, with results mirrored to
 * GasLiveBridge.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.DigitronicStagProtocol
import com.velmevex.consultdiag.protocol.GasAdapterTransport
import com.velmevex.consultdiag.protocol.GasBleTransport
import com.velmevex.consultdiag.protocol.GasLiveBridge
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Диагностика эфира + кадры GAS + live bridge. */
internal suspend fun GasAdapterViewModel.collectFrameStreams(transport: GasAdapterTransport) {
    coroutineScope {
        if (transport is GasBleTransport) {
            launch {
                transport.discovery.collect { line ->
                    appendLog("  $line")
                }
            }
        }
        launch {
            transport.errors.collect { err ->
                appendLog("!!! $err")
                // Errors mark the link down but do not stop the frame collection below.
                _connected.value = false
                GasLiveBridge.setConnected(false)
                _status.value = "Связь потеряна: $err"
            }
        }
        transport.frames.collect { chunkHex ->
            _frameCount.value += 1
            _lastFrame.value = chunkHex
            appendLog("← $chunkHex")

            val assembled = frameAssembler.feedHex(chunkHex)
            // Read once per chunk, so all frames assembled from it use one parser.
            val parser = currentParser()
            for (completeFrame in assembled) {
                val reading = parser.parse(completeFrame)
                if (reading != null) {
                    _reading.value = reading
                    GasLiveBridge.publish(reading)
                    continue
                }
                val err = DigitronicStagProtocol.parseErrorResponse(completeFrame)
                if (err != null) {
                    _errorStatus.value = err.summaryRu
                    GasLiveBridge.publishErrors(err.summaryRu)
                    appendLog("  [DTC 0xC0] ${err.summaryRu}")
                }
            }
        }
    }
}
