package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.ui.screens.ChartsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Content of the charts destination in [ConsultDiagApp]'s nav host.
 */
internal class ChartsRoute(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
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
        // Requests ALL_SENSORS focus rather than the dashboard's DASHBOARD whenever this
        // destination is composed.
        FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
        // Optional sensor to preselect, passed as a route argument
        val initialId = backStackEntry.arguments
            ?.getString("sensorId")
        // If the entry has no arguments bundle or no "sensorId" key, initialId is null and the
        // screen opens with no preselected sensor. Units come from State read here, so a settings
        // change recomposes the charts.
        ChartsScreen(
            sensors = sensors,
            initialSensorId = initialId,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isDemoMode = isDemoMode,
            units = appSettingsDelegate.value.units,
            onNavigateToDtc = { navController.popBackStack() },
            onRequestBluetoothConnect = onRequestBluetoothConnect,
            onRetryConnect = { viewModel.connect(demoMode = true) },
        )
    }
}
