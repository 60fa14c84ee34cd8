/*
 * Renders the dashboard destination by passing the sensor, CVT, misfire, connection and battery
 * values fixed at construction into DashboardScreen. Back pops the nav stack, connect uses the
 * caller's Bluetooth callback, and demo connect calls the view model directly.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.ui.screens.DashboardScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the dashboard destination in [ConsultDiagApp]'s nav host.
 */
internal class DashboardRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val cvtData: CvtData,
    private val misfireData: MisfireData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val onRequestBluetoothConnect: () -> Unit,
    private val appSettingsDelegate: State<AppSettings>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Passes PollingFocus.DASHBOARD to FocusEffect before the screen is emitted, where the DTC
        // route passes NONE.
        FocusEffect(viewModel, PollingFocus.DASHBOARD)
        // Units are read from appSettingsDelegate.value here, inside composition, so Compose
        // tracks that State and recomposes with new units when settings change.
        DashboardScreen(
            sensors = sensors,
            cvtData = cvtData,
            misfireData = misfireData,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettingsDelegate.value.units,
            onBack = { navController.popBackStack() },
            onConnect = onRequestBluetoothConnect,
            onConnectDemo = { viewModel.connect(isDemo = true) },
        )
    }
}
