package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Plain fields are fixed when the route is built, while the State fields are read through .value
 * inside invoke, so only those are re-read and tracked on each recomposition.
 */
private class ProGateRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val sensors: List<SensorItem>,
    private val misfireData: MisfireData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val gasRuntime: GasRuntime?,
    private val gasTune: GasTuneState,
    private val gasBudget: GasBudgetSummary,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfile: State<VehicleProfile>,
    private val appSettings: State<AppSettings>,
    private val lastReportPath: State<String?>,
    private val tuneComparison: State<GasTuneComparison?>,
    private val liveFuelMapBins: State<List<LiveFuelMapAnalyzer.MapBinSummary>>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // License status and the online-activation flag are read here, so the gate recomposes when
        // either changes; the home screen is passed as its content lambda.
        ProGate(
            status = licenseStatus.value,
            isActivating = isActivatingOnline.value,
            onBack = { navController.popBackStack() },
            viewModel = viewModel,
        ) {
            // Every action on the home screen navigates through the same controller, and both the
            // gate and this screen leave by popping the back stack.
            ProHomeScreen(
                sensors = sensors,
                gasRuntime = gasRuntime,
                gasTune = gasTune,
                gasBudget = gasBudget,
                misfireData = misfireData,
                connectionStatus = connectionStatus,
                batteryVoltage = batteryVoltage,
                isDemoMode = isDemoMode,
                vehicleProfile = vehicleProfile.value,
                reportPath = lastReportPath.value,
                tuneComparison = tuneComparison.value,
                currentBaselineBins = liveFuelMapBins.value,
                fuelUnit = appSettings.value.units.fuel,
                onOpenGasLive = { navController.navigate(CockpitRoutes.GAS_LIVE) },
                onOpenGasAnalysis = { navController.navigate(CockpitRoutes.GAS_ANALYSIS) },
                onOpenLiveFuelMap = { navController.navigate(CockpitRoutes.ALL_SENSORS) },
                onRequestBluetoothConnect = onRequestBluetoothConnect,
                onOpenObdDiagnostic = viewModel::requestOpenObdDiagnostic,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
