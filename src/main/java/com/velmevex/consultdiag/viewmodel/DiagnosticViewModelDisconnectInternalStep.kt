/*
 * Tears down a diagnostic session: it cancels the polling, tuning and balance jobs, and stops the
 * auto-reconnect job and HUD only when asked. It then ends any CSV recording and tries to restore
 * cylinders while the transport is still open. Finally it closes the transport, resets connection
 * and measurement state to idle defaults, and saves trip totals and CVT stats.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.GasTunePhase
import com.velmevex.consultdiag.service.DiagHudService
import com.velmevex.consultdiag.ui.screens.AutoPowerBalanceUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DiagnosticViewModel.disconnectInternalStep(
    cancelPolling: Boolean,
    cancelAutoReconnect: Boolean,
) {
    if (cancelPolling) {
        pollingJob?.cancel()
    }
    // The reference is cleared even when cancelPolling is false, so a running poll loop is left to
    // end on its own.
    pollingJob = null
    if (cancelAutoReconnect) {
        reconnectJob?.cancel()
        reconnectJob = null
        autoReconnectInProgress = false
        _isReconnecting.value = false
        _backgroundModeEnabled.value = false
        // runCatching keeps a failing HUD stop from aborting the rest of the teardown.
        runCatching { DiagHudService.stop(getApplication()) }
    }
    tuneJob?.cancel()
    tuneJob = null
    autoBalanceJob?.cancel()
    autoBalanceJob = null
    _autoPowerBalanceState.value = AutoPowerBalanceUiState()
    tunePhase = GasTunePhase.IDLE
    lastMisfireCounts = emptyList()
    lastGasSampleMs = 0L
    if (_isRecordingCsv.value) {
        // The flag is cleared and the sessions are refreshed only after the IO-dispatched stop
        // finishes, so the new file is listed.
        withContext(Dispatchers.IO) { stopCsvRecording() }
        _isRecordingCsv.value = false
        refreshLogSessions()
    }
    // This runs before the transport is closed and nulled below.
    restoreCylindersBestEffort("disconnect")
    // Transport errors are ignored so the state reset below always runs.
    try {
        transport?.disconnect()
    } catch (e: Exception) {
    }
    transport = null
    protocol = null
    _ecuConnected.value = false
    _isDemoMode.value = false
    _connectionStatus.value = ConnectionStatus.DISCONNECTED
    _obdProtocolText.value = "—"
    _batteryVoltage.value = 0.0
    _batteryMinV.value = 0.0
    _batteryMaxV.value = 0.0
    _ecmVvtDebugHex.value = ""
    _disabledCylinders.value = emptySet()
    _dtcScanReport.value = emptyMap()
    _powerBalanceRpm.value = 0
    _powerBalanceMinRpm.value = 0
    peakPriPress = 0.0
    peakSecPress = 0.0
    initialDetCounter = null
    prevCvtSpeedKmh = 0
    prevCvtSpeedMs = 0L
    tripTracker.clearSession()
    powerBalanceDialogOpen = false
    dashboardMisfireTick = 0
    lpgMisfireTick = 0
    lastCsvErrorReported = null
    voiceNotifier.resetSession()
    // Totals are saved after the session resets above.
    persistTripTotals()
    flushMonthlyCvtStats(true)
}
