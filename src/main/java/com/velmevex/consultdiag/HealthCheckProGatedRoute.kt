/*
 * Builds the Health Check route: ProGate receives the license status and activation flag, and its
 * content sets the polling focus and then shows the health check screen. The screen's actions go
 * to the view model and back stack. Back pops the stack, Connect calls the given Bluetooth
 * callback, Demo calls connect(true), and Run calls runExpressHealthCheck.
 */
package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.HealthCheckScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * The Health Check route. Shows [HealthCheckScreen] behind [ProGate], with the polling
 * focus set to [PollingFocus.NONE] while the screen is shown.
 */
@Composable
internal fun HealthCheckProGatedRoute(
    navController: NavHostController,
    viewModel: DiagnosticViewModel,
    licenseStatus: LicenseCodec.LicenseStatus,
    isActivatingOnline: Boolean,
    latestHealthCheck: HealthCheckEngine.HealthCheckRecord?,
    healthHistory: List<HealthCheckEngine.HealthCheckRecord>,
    isRunningHealthCheck: Boolean,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onRequestBluetoothConnect: () -> Unit
) {
    // The gate's back action and the screen's back action both pop the same back stack.
    ProGate(
        licenseStatus = licenseStatus,
        isActivatingOnline = isActivatingOnline,
        onBack = { navController.popBackStack() },
        viewModel = viewModel
    ) {
        // This sits inside the gate's content, so setFocus(NONE) runs only once the gated content
        // is composed. FocusEffect's onDispose is empty, so NONE stays in effect after leaving
        // until another screen sets its own focus.
        FocusEffect(viewModel = viewModel, focus = PollingFocus.NONE)

        // isRunningHealthCheck is passed as isRunning, and onConnectDemo always calls connect
        // with true.
        HealthCheckScreen(
            latestRecord = latestHealthCheck,
            history = healthHistory,
            isRunning = isRunningHealthCheck,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(true) },
            onRunCheck = { viewModel.runExpressHealthCheck() }
        )
    }
}
