/*
 * Wraps three licensed screens (LPG tuning, gas adapter, petrol diagnostics) in ProGate, handing
 * each the license status, the online-activation flag, a back action that pops the back stack and
 * the view model, plus a content lambda holding the screen. Each route captures plain values at
 * construction and State objects whose values are read during composition, so only the
 * State-backed inputs update without a new route instance. The three classes expose their content
 * differently: LpgProGateRoute through an invoke operator, GasAdapterProGateRoute by implementing
 * the composable function type directly, and PetrolProGateRoute through a content property typed
 * as an AnimatedContentScope extension lambda.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.AutoPowerBalanceUiState
import com.velmevex.consultdiag.ui.screens.PetrolDiagnosticsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * The vehicle profile, settings, last report path, tune comparison and fuel map bins are passed on
 * to LpgTuningContent as State objects rather than values, so their reads happen inside that
 * content and not in this route.
 */
internal class LpgProGateRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val sensors: List<SensorItem>,
    private val misfireData: MisfireData,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val gasRuntime: GasRuntime,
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
        // either changes; the LPG tuning content is passed as its content lambda.
        ProGate(
            licenseStatus = licenseStatus.value,
            isActivatingOnline = isActivatingOnline.value,
            onBack = { navController.popBackStack() },
            viewModel = viewModel,
        ) {
            // Every action on the LPG screen navigates through the same controller, and both the
            // gate and this screen leave by popping the back stack.
            LpgTuningContent(
                viewModel = viewModel,
                sensors = sensors,
                misfireData = misfireData,
                connectionStatus = connectionStatus,
                batteryVoltage = batteryVoltage,
                isDemoMode = isDemoMode,
                gasRuntime = gasRuntime,
                gasTune = gasTune,
                gasBudget = gasBudget,
                navController = navController,
                onRequestBluetoothConnect = onRequestBluetoothConnect,
                vehicleProfile = vehicleProfile,
                appSettings = appSettings,
                lastReportPath = lastReportPath,
                tuneComparison = tuneComparison,
                liveFuelMapBins = liveFuelMapBins,
            )
        }
    }
}

/** Route: Pro Gate — shows GasAdapterScreen inside a license gate. */
class GasAdapterProGateRoute(
    private val navController:           NavHostController,
    private val viewModel:               DiagnosticViewModel,
    private val licenseStatusState:      State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnlineState: State<Boolean>,
    private val connectionStatus:        ConnectionStatus,
    private val batteryVoltage:          Double,
    private val isDemoMode:              Boolean,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Both State values are read at the top of this composition, so a change to either
        // recomposes the whole invoke and passes the new values into ProGate.
        val proLicenseStatus    = licenseStatusState.value
        val isActivatingOnline  = isActivatingOnlineState.value
        // remember keyed on navController returns the same lambda instance across recompositions
        // and builds a new one only when a different controller is passed in.
        val onBack: () -> Unit  = remember(navController) { { navController.popBackStack() } }
        // The gas adapter content is built and invoked inside the content lambda, so its view
        // model is created only when ProGate actually invokes the content.
        ProGate(
            licenseStatus   = proLicenseStatus,
            isActivatingOnline = isActivatingOnline,
            onBack          = onBack,
            viewModel       = viewModel,
            content         = { GasAdapterContent(
                connectionStatus = connectionStatus,
                batteryVoltage   = batteryVoltage,
                isDemoMode       = isDemoMode,
                navController    = navController,
            )() },
        )
    }
}

/** Navigation route content: the petrol diagnostics screen shown behind [ProGate]. */
internal class PetrolProGateRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatusState: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnlineState: State<Boolean>,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val vehicleProfileState: State<VehicleProfile>,
    private val batteryMinVState: State<Double>,
    private val batteryMaxVState: State<Double>,
    private val vacuumIdleSumState: State<Double?>,
    private val vacuum2500SumState: State<Double?>,
    private val readinessStatusState: State<PetrolDiagnostics.ReadinessStatus?>,
    private val autoPowerBalanceStateState: State<AutoPowerBalanceUiState>,
    private val crankResultState: State<BatteryCrankAnalyzer.CrankResult?>,
    private val isRunningCrankTestState: State<Boolean>,
    private val ecuTrimStatusState: State<String>,
) {

    /**
     * The receiver-typed lambda matches the content shape of a navigation composable destination,
     * so the caller can pass this property directly as that destination's content.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val licenseStatus by licenseStatusState
        val isActivatingOnline by isActivatingOnlineState

        val onProBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        ProGate(
            licenseStatus = licenseStatus,
            isActivatingOnline = isActivatingOnline,
            onBack = onProBack,
            viewModel = viewModel,
        ) {
            // FocusEffect is called inside the gate content, so it runs only when ProGate composes
            // that content, unlike the chart and sensor routes, which call it unconditionally.
            FocusEffect(viewModel, PollingFocus.ALL_SENSORS)

            // Each delegated val reads its State at every access, and since those accesses happen
            // inside this content lambda, a change in any of these values recomposes this content
            // scope rather than the outer gate call.
            val vehicleProfile by vehicleProfileState
            val batteryMinV by batteryMinVState
            val batteryMaxV by batteryMaxVState
            val vacuumIdleSum by vacuumIdleSumState
            val vacuum2500Sum by vacuum2500SumState
            val readinessStatus by readinessStatusState
            val autoPowerBalanceState by autoPowerBalanceStateState
            val crankResult by crankResultState
            val isRunningCrankTest by isRunningCrankTestState
            val ecuTrimStatus by ecuTrimStatusState

            // onPetrolBack performs the same pop as onProBack; it is remembered separately inside
            // the content scope so that both the gate and the screen get stable lambdas keyed on
            // navController.
            val onPetrolBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            // Every view-model callback below is remembered with viewModel as its key, so
            // PetrolDiagnosticsScreen receives the same lambda instances on each recomposition and
            // they are rebuilt only if a different view model is supplied.
            val onConnectDemo: () -> Unit = remember(viewModel) {
                { viewModel.connect(true) }
            }

            val onCaptureVacuumIdle: () -> Unit = remember(viewModel) {
                { viewModel.captureVacuumIdle() }
            }
            val onCaptureVacuum2500: () -> Unit = remember(viewModel) {
                { viewModel.captureVacuum2500() }
            }
            val onResetVacuumTest: () -> Unit = remember(viewModel) { { viewModel.resetVacuumTest() } }
            val onRefreshReadiness: () -> Unit = remember(viewModel) { { viewModel.loadReadinessStatus() } }
            val onStartAutoPowerBalance: () -> Unit = remember(viewModel) { { viewModel.startAutoPowerBalance() } }
            val onCancelAutoPowerBalance: () -> Unit = remember(viewModel) { { viewModel.cancelAutoPowerBalance() } }
            val onRunBatteryCrankTest: () -> Unit = remember(viewModel) { { viewModel.runBatteryCrankTest() } }
            val onRunIdleAirLearning: () -> Unit = remember(viewModel) { { viewModel.runIdleAirLearning() } }
            // The Int delta is forwarded unchanged, with no range check here; for example, a
            // screen passing -50 results in adjustTargetIdleRpm(-50).
            val onAdjustTargetIdleRpm: (Int) -> Unit = remember(viewModel) {
                { delta -> viewModel.adjustTargetIdleRpm(delta) }
            }
            // Timing gets the same pass-through: the screen's delta reaches adjustIgnitionTiming
            // without clamping or scaling here.
            val onAdjustIgnitionTiming: (Int) -> Unit = remember(viewModel) {
                { delta -> viewModel.adjustIgnitionTiming(delta) }
            }

            // Sensors, connection status, battery voltage and demo mode come from constructor
            // fields and stay fixed for this route instance, while the remaining values come from
            // the State reads above.
            PetrolDiagnosticsScreen(
                sensors = sensors,
                vehicleProfile = vehicleProfile,
                connectionStatus = connectionStatus,
                batteryVoltage = batteryVoltage,
                isDemoMode = isDemoMode,
                batteryMinV = batteryMinV,
                batteryMaxV = batteryMaxV,
                vacuumIdleSum = vacuumIdleSum,
                vacuum2500Sum = vacuum2500Sum,
                readinessStatus = readinessStatus,
                autoPowerBalanceState = autoPowerBalanceState,
                crankResult = crankResult,
                isRunningCrankTest = isRunningCrankTest,
                ecuTrimStatus = ecuTrimStatus,
                onBack = onPetrolBack,
                onRequestBluetoothConnect = onRequestBluetoothConnect,
                onConnectDemo = onConnectDemo,
                onCaptureVacuumIdle = onCaptureVacuumIdle,
                onCaptureVacuum2500 = onCaptureVacuum2500,
                onResetVacuumTest = onResetVacuumTest,
                onRefreshReadiness = onRefreshReadiness,
                onStartAutoPowerBalance = onStartAutoPowerBalance,
                onCancelAutoPowerBalance = onCancelAutoPowerBalance,
                onRunBatteryCrankTest = onRunBatteryCrankTest,
                onRunIdleAirLearning = onRunIdleAirLearning,
                onAdjustTargetIdleRpm = onAdjustTargetIdleRpm,
                onAdjustIgnitionTiming = onAdjustIgnitionTiming,
            )
        }
    }
}
