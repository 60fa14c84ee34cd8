/*
 * Shows the LPG tuning screen and connects it to the diagnostic view model and navigation. Before
 * drawing, it calls FocusEffect with the LPG polling focus. Then it passes LpgTuningScreen the
 * plain arguments unchanged, the current values of the State holders, and several fields taken
 * from the app settings. Each user action becomes a remembered lambda that calls one view-model
 * method or a navigation call. No state of its own is kept here; all data comes in through the
 * parameters and all changes go back out through the view model.
 */
package com.velmevex.consultdiag

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.LpgTuningScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * The State parameters are read with .value during composition, so a change in the vehicle
 * profile, settings, report path, tune comparison or fuel-map bins recomposes this content and
 * passes the new values down. The other parameters are passed to the screen exactly as they
 * arrive.
 */
@Composable
internal fun LpgTuningContent(
    viewModel: DiagnosticViewModel,
    sensors: List<SensorItem>,
    misfireData: MisfireData,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    gasRuntime: GasRuntime,
    gasTune: GasTuneState,
    gasBudget: GasBudgetSummary,
    navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>,
    appSettings: State<AppSettings>,
    lastReportPath: State<String?>,
    tuneComparison: State<GasTuneComparison?>,
    liveFuelMapBins: State<List<LiveFuelMapAnalyzer.MapBinSummary>>
) {
    // This runs on each composition of this content, before the screen is emitted. It gives
    // FocusEffect the same view model that the screen callbacks use, together with
    // PollingFocus.LPG.
    FocusEffect(viewModel, PollingFocus.LPG)
    // Every callback is wrapped in remember, keyed on viewModel or navController, so each
    // recomposition reuses the same lambda instance. A new lambda is built only when that key
    // object changes. The settings fields are all read from appSettings.value during the same
    // composition, so they come from one AppSettings value. Some callbacks add fixed arguments:
    // onConnectDemo calls connect(true), and onNavigateToMisfires navigates to the "misfires"
    // route. onAddGasCsvMarker always passes the same marker label. The two-argument callbacks
    // keep their argument order: onSetGasPrices(petrol, gas) becomes setGasPrices(petrol, gas),
    // and onSetGasLeanAlert(pct, sec) becomes setGasLeanAlert(pct, sec).
    LpgTuningScreen(
        sensors = sensors,
        misfireData = misfireData,
        vehicleProfile = vehicleProfile.value,
        connectionStatus = connectionStatus,
        batteryVoltage = batteryVoltage,
        isDemoMode = isDemoMode,
        gasRuntime = gasRuntime,
        gasTune = gasTune,
        settings = appSettings.value,
        lastReportPath = lastReportPath.value,
        gasRefuels = appSettings.value.gasRefuels,
        gasBudget = gasBudget,
        gasTuneHistory = appSettings.value.gasTuneHistory,
        gasBalloonLiters = appSettings.value.gasBalloonLiters,
        gasManualReadings = appSettings.value.gasManualReadings,
        gasLeanThresholdPct = appSettings.value.gasLeanThresholdPct,
        gasLeanDurationSec = appSettings.value.gasLeanDurationSec,
        gasTuneSnapshots = appSettings.value.gasTuneSnapshots,
        tuneComparison = tuneComparison.value,
        gasMaintenance = appSettings.value.gasMaintenance,
        liveFuelMapBins = liveFuelMapBins.value,
        onResetLiveFuelMap = remember(viewModel) { { viewModel.resetLiveFuelMap() } },
        onNavigateBack = remember(navController) { { navController.popBackStack() } },
        onRequestBluetoothConnect = onRequestBluetoothConnect,
        onConnectDemo = remember(viewModel) { { viewModel.connect(true) } },
        onNavigateToMisfires = remember(navController) { { navController.navigate("misfires") } },
        onSetFuelMode = remember(viewModel) { { mode: FuelMode -> viewModel.setFuelModeOverride(mode) } },
        onStartGasTune = remember(viewModel) { { viewModel.startGasTune() } },
        onSkipToGasPhase = remember(viewModel) { { viewModel.skipToGasPhase() } },
        onCancelGasTune = remember(viewModel) { { viewModel.cancelGasTune() } },
        onExportGasReport = remember(viewModel) { { viewModel.exportGasReport() } },
        onAddGasCsvMarker = remember(viewModel) { { viewModel.addCsvMarker("событие водителя") } },
        onResetGasFilterCounter = remember(viewModel) { { viewModel.resetGasFilterCounter() } },
        onSetGasFilterInterval = remember(viewModel) { { km: Double -> viewModel.setGasFilterInterval(km) } },
        onSetGasPrices = remember(viewModel) { { petrol: Double, gas: Double -> viewModel.setGasPrices(petrol, gas) } },
        onAddGasRefuel = remember(viewModel) { { liters: Double, price: Double -> viewModel.addGasRefuel(liters, price) } },
        onDeleteGasRefuel = remember(viewModel) { { ts: Long -> viewModel.deleteGasRefuel(ts) } },
        onSetGasBalloonLiters = remember(viewModel) { { liters: Double -> viewModel.setGasBalloonLiters(liters) } },
        onExportGasTuneCsv = remember(viewModel) { { viewModel.exportGasTuneCsv() } },
        onSaveManualGasReadings = remember(viewModel) { { p: Double, t: Double -> viewModel.saveManualGasReadings(p, t) } },
        onSetGasLeanAlert = remember(viewModel) { { pct: Double, sec: Int -> viewModel.setGasLeanAlert(pct, sec) } },
        onSaveTuneSnapshot = remember(viewModel) { { viewModel.saveTuneSnapshot() } },
        onClearTuneSnapshots = remember(viewModel) { { viewModel.clearTuneSnapshots() } },
        onExportGasMapCsv = remember(viewModel) { { viewModel.exportGasMapCsv() } },
        onSetGasFilterMonths = remember(viewModel) { { months: Int -> viewModel.setGasFilterIntervalMonths(months) } },
        onResetMisfireSession = remember(viewModel) { { viewModel.resetMisfireSession() } },
        onClearEcmSelfLearning = remember(viewModel) { { viewModel.clearEcmSelfLearning() } },
        onStatusMessage = remember(viewModel) { { msg: String -> viewModel.showStatusMessage(msg) } }
    )
}
