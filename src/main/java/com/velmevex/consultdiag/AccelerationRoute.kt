/*
 * Connects the acceleration navigation destination to its screen. The route captures the view
 * model, acceleration and connection data, the nav controller and the settings state when it is
 * built. Each composition of invoke first sets acceleration as the polling focus. It then builds
 * callbacks that forward to the view model or the nav controller and passes them, with the
 * captured values, to AccelerationScreen.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.AccelerationScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * The plain constructor values stay fixed for the life of this instance, so new acceleration or
 * connection data needs a new route. Only appSettings is held as Compose State, and reading its
 * value in invoke makes the route recompose when the settings change.
 */
internal class AccelerationRoute(
    private val viewModel: DiagnosticViewModel,
    private val accelState: AccelerationState,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettings: State<AppSettings>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.ACCELERATION)
        // Each callback is remembered with its owner as the key, so the screen gets the same
        // lambda on every recomposition until that key changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onReconnect: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
        val onArm: () -> Unit = remember(viewModel) { { viewModel.armAcceleration() } }
        val onReset: () -> Unit = remember(viewModel) { { viewModel.resetAcceleration() } }
        AccelerationScreen(
            accelState,
            connectionStatus,
            batteryVoltage,
            isDemoMode,
            appSettings.value.units,
            onBack,
            onRequestBluetoothConnect,
            onReconnect,
            onArm,
            onReset,
        )
    }
}
