/*
 * Builds the whole diagnostic screen state by joining five grouped streams: connection, live
 * modules, body and DTCs, service, and gas. It then copies their fields one by one into a single
 * DiagUiState. The speedKmh field is the only value computed here rather than copied.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.DiagUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * A DiagUiState appears only after all five groups have emitted, and any later change in any group
 * rebuilds the full state from the latest values. For speedKmh, find takes the first sensor whose
 * id is "speed", so any later duplicates are ignored. If there is no such sensor, or its value is
 * null, the elvis operator falls back to 0.
 */
internal fun combineUiState(
    connection: Flow<UiConnection>,
    liveModules: Flow<UiLiveModules>,
    bodyDtcs: Flow<UiBodyDtcs>,
    service: Flow<UiService>,
    gas: Flow<UiGas>,
): Flow<DiagUiState> =
    combine(connection, liveModules, bodyDtcs, service, gas) { h, a, b, s, g ->
        DiagUiState(
            connectionStatus = h.status,
            ecuConnected = h.ecu,
            isDemoMode = h.demo,
            obdProtocolText = h.protocol,
            batteryVoltage = h.voltage,

            // Live modules
            sensors = a.sensors,
            cvtData = a.cvt,
            misfireData = a.misfire,
            absData = a.abs,
            srsData = a.srs,

            // Body, DTCs
            bcmData = b.bcm,
            allDtcs = b.dtcs,
            isDtcScanning = b.scanning,
            freezeFrame = b.freeze,
            ecuIdInfo = b.ids,

            // Service
            terminalLines = s.terminal,
            accelState = s.accel,
            isRecordingCsv = s.recording,
            csvSampleCount = s.samples,
            logSessions = s.sessions,

            tripState = g.trip,
            gasRuntime = g.runtime,
            gasTune = g.tune,
            gasBudget = g.budget,
            baseline = g.baseline,
            // Reading of the "speed" sensor truncated to an integer, 0 when absent
            speedKmh = a.sensors.find { it.id == "speed" }?.value?.toInt() ?: 0,
        )
    }
