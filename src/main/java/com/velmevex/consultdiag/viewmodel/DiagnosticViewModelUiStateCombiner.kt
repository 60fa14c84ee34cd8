package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.DiagUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * combine has typed overloads for at most five flows, so the fields are gathered into five groups
 * and merged here. No DiagUiState appears until every group, and so every underlying source, has
 * emitted. Any upstream change then rebuilds the whole state.
 */
internal fun DiagnosticViewModelUiStateCombiner(
    head: Flow<UiHead>,
    diagA: Flow<UiDiagA>,
    diagB: Flow<UiDiagB>,
    service: Flow<UiService>,
    gas: Flow<UiGas>,
): Flow<DiagUiState> =
    combine(head, diagA, diagB, service, gas) { h, a, b, s, g ->
        DiagUiState(
            connectionStatus = h.status,
            ecuType = h.ecu,
            demoMode = h.demo,
            kLineProtocol = h.protocol,
            batteryVoltage = h.voltage,

            // Diag A
            sensors = a.sensors,
            cvt = a.cvt,
            misfire = a.misfire,
            absData = a.abs,
            srs = a.srs,

            // Diag B
            bcm = b.bcm,
            currentDtcs = b.dtcs,
            isScanning = b.scanning,
            freezeFrame = b.freeze,
            ecuIdInfo = b.ids,

            // Service
            terminalLines = s.terminal,
            accelerationState = s.accel,
            csvRecording = s.recording,
            csvSamples = s.samples,
            csvFiles = s.sessions,

            tripState = g.trip,
            gasRuntime = g.runtime,
            gasTune = g.tune,
            gasBudget = g.budget,
            baselineSnapshot = g.baseline,
            // Reading of the "speed" sensor truncated to an integer, 0 when absent
            a.sensors.find { it.id == "speed" }?.value?.toInt() ?: 0,
        )
    }
