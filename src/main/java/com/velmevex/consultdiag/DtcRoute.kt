/*
 * Renders the DTC destination by passing the code list, scan flag, connection info and fuel mode
 * to DtcScreen, and wires its actions to the view model and nav controller. Scan, clear-all and
 * per-module clear go to DiagnosticViewModel. Freeze frame navigates to the "freeze" route by
 * name, so that string must match a destination registered in the nav host. History and the scan
 * report are read from State during composition, so updates to them recompose the screen, while
 * the other values stay fixed for this instance.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcHistoryEntry
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.DtcScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the DTC destination in [ConsultDiagApp]'s nav host.
 */
internal class DtcRoute(
    private val viewModel: DiagnosticViewModel,
    private val allDtcs: List<DtcCode>,
    private val isDtcScanning: Boolean,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val gasRuntime: GasRuntime,
    private val dtcHistoryDelegate: State<List<DtcHistoryEntry>>,
    private val dtcScanReportDelegate: State<Map<EcuModule, DtcModuleScan>>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Passes PollingFocus.NONE to FocusEffect, where the dashboard route passes DASHBOARD.
        FocusEffect(viewModel, PollingFocus.NONE)
        // onScanAll and onClearAll are bound references to the captured view model, and
        // onClearModule forwards the module the screen picks to clearModuleDtcs.
        DtcScreen(
            allDtcs = allDtcs,
            isScanning = isDtcScanning,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(isDemo = true) },
            onScanAll = viewModel::scanAllDtcs,
            onClearAll = viewModel::clearAllDtcs,
            onClearModule = { module ->
                viewModel.clearModuleDtcs(module)
            },
            onOpenFreezeFrame = { navController.navigate("freeze") },
            history = dtcHistoryDelegate.value,
            fuelMode = gasRuntime.mode,
            scanReport = dtcScanReportDelegate.value,
        )
    }
}
