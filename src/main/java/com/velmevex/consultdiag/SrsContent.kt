/*
 * Shows the SRS screen as a navigation destination. Each call passes the view model and
 * PollingFocus.SRS to FocusEffect, reads the current vehicle profile from shared state, and hands
 * SrsScreen snapshot values along with remembered action lambdas. The other data values are fixed
 * when the object is built, so fresh readings need a new instance.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.SrsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

internal class SrsContent(
    private val viewModel: DiagnosticViewModel,
    private val srsData: SrsData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfileDelegate: State<VehicleProfile>,
) {
    /**
     * Every call recreates the SRS screen, and only the remembered closures are reused.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.SRS)
        // Reading value inside the composable subscribes this composition to the State, so a
        // profile change recomposes the screen.
        val vehicleProfile = vehicleProfileDelegate.value
        // Keyed on navController, remember returns the same lambda until the controller changes,
        // which gives SrsScreen a stable callback.
        val backAction: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val connectAction: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
        // Scanning and clearing both target EcuModule.SRS, and a new view model produces new
        // lambdas.
        val scanAction: () -> Unit = remember(viewModel) { { viewModel.scanModuleDtcs(EcuModule.SRS) } }
        val clearAction: () -> Unit = remember(viewModel) { { viewModel.clearModuleDtcs(EcuModule.SRS) } }
        val autoDetectAction: () -> Unit = remember(viewModel) { { viewModel.autoDetectSrs() } }
        // Arguments are positional and must match SrsScreen's parameter order.
        // onRequestBluetoothConnect is passed through without being remembered.
        SrsScreen(srsData, vehicleProfile, connectionStatus, batteryVoltage, isDemoMode, backAction, onRequestBluetoothConnect,
            connectAction, scanAction, clearAction, autoDetectAction)
    }
}
