/*
 * Maps each NavHost destination to the composable or route value that draws it, passing on values
 * its caller has already collected. Most destinations are AnimatedContentScope extensions. Each
 * builds a route value from its arguments and invokes it at once with the receiver scope and the
 * entry from currentEntry(), so CvtProGateRoute, for one, is constructed anew on every
 * recomposition of its destination. Plain parameters are the values current at that recomposition.
 * State parameters are mostly handed on unread, so a change to them need not recompose the
 * destination itself. HomeDestination, BcmDestination and HealthDestination instead read every
 * State they take.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.BcmBitDiff
import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.analysis.LevelizerAnalyzer
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcHistoryEntry
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.LogSeries
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PairedDeviceInfo
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.TerminalLine
import com.velmevex.consultdiag.model.TripComputerState
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.ExtraModuleProbe
import com.velmevex.consultdiag.protocol.FullBusScanResult
import com.velmevex.consultdiag.protocol.LevelizerSnapshot
import com.velmevex.consultdiag.ui.screens.AutoPowerBalanceUiState
import com.velmevex.consultdiag.ui.screens.HomeScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/*
 * The NavHost's destinations: each hands its values to the route piece that draws it. Inside a
 * NavHost destination the back stack entry is the composition's ViewModelStoreOwner.
 */

/** App content root called by MainActivity: the whole navigation app for the current adapter. */
@Composable
fun DiagnosticScreen(viewModel: DiagnosticViewModel, config: AdapterConfig, onRequestPerms: () -> Unit) {
    // The caller's permission callback reaches ConsultDiagApp as its onRequestBluetoothConnect
    // parameter. The destinations below use that same name for their connect action.
    ConsultDiagApp(viewModel = viewModel, onRequestBluetoothConnect = onRequestPerms)
}

/**
 * Reads the composition's current ViewModelStoreOwner and casts it to NavBackStackEntry, which
 * only holds inside a NavHost destination. A null owner or any other owner type makes the cast
 * throw during composition. Because it is composable, the destinations evaluate it as an argument
 * while they compose, so it yields the entry of the destination being drawn.
 */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/**
 * Every State is unwrapped with .value here rather than inside HomeScreen. A change to the
 * profile, adapter config, status message, auto-start flag, settings or license status therefore
 * recomposes this whole destination, including its FocusEffect call.
 */
@Composable
internal fun HomeDestination(
    viewModel: DiagnosticViewModel, connectionStatus: ConnectionStatus, ecuConnected: Boolean, isDemoMode: Boolean,
    obdProtocolText: String, batteryVoltage: Double, navController: NavHostController, onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>, adapterConfig: State<AdapterConfig>, statusMessage: State<String?>,
    autoStartConsumed: State<Boolean>, appSettings: State<AppSettings>, licenseStatus: State<LicenseCodec.LicenseStatus>
) {
    // PollingFocus.NONE is written fully qualified because the enum is not imported in this file.
    // The value matches what AboutRoute passes, while CvtTab passes PollingFocus.CVT.
    FocusEffect(viewModel, com.velmevex.consultdiag.model.PollingFocus.NONE)
    // enabledTiles comes from appSettings.homeTiles, so the tiles follow the saved settings on
    // each recomposition. onNavigate hands the route string straight to navigate, which throws
    // IllegalArgumentException for a route not in the graph. Connect uses the caller's callback,
    // but the demo button calls viewModel.connect(true) directly, the same call CvtTab makes.
    HomeScreen(
        vehicleProfile = vehicleProfile.value,
        adapterConfig = adapterConfig.value,
        connectionStatus = connectionStatus,
        ecuConnected = ecuConnected,
        isDemoMode = isDemoMode,
        obdProtocolText = obdProtocolText,
        batteryVoltage = batteryVoltage,
        statusError = statusMessage.value,
        autoStartConsumed = autoStartConsumed.value,
        onCancelAutoStart = { viewModel.consumeAutoStart() },
        enabledTiles = appSettings.value.homeTiles,
        licenseStatus = licenseStatus.value,
        onNavigate = { route -> navController.navigate(route) },
        onConnect = onRequestBluetoothConnect,
        onConnectDemo = { viewModel.connect(true) },
        onDisconnect = { viewModel.disconnect() }
    )
}

/**
 * Passes its twenty values positionally, so their order must stay in step with CvtProGateRoute's
 * constructor. powerBalanceRpm and powerBalanceMinRpm are adjacent State<Int> values, so swapping
 * them would still compile. State is declared State<out T>, so this State of a non-null Snapshot
 * is accepted where the route takes State<Snapshot?>. No State is read here, so their changes are
 * observed inside the route's invoke and gate content.
 */
@Composable
internal fun AnimatedContentScope.CvtDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, cvtData: CvtData, tripState: TripComputerState, connectionStatus: ConnectionStatus,
    batteryVoltage: Double, isDemoMode: Boolean, sensors: List<SensorItem>, misfireData: MisfireData, gasRuntime: GasRuntime,
    baseline: BaselineSnapshot?, onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>,
    appSettings: State<AppSettings>, disabledCylinders: State<Set<Int>>, powerBalanceRpm: State<Int>,
    powerBalanceMinRpm: State<Int>, cvtThermalSnapshot: State<CvtThermalPassport.Snapshot>
) = CvtProGateRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, cvtData, tripState, connectionStatus, batteryVoltage,
    isDemoMode, sensors, misfireData, gasRuntime, baseline, onRequestBluetoothConnect, vehicleProfile, appSettings,
    disabledCylinders, powerBalanceRpm, powerBalanceMinRpm, cvtThermalSnapshot
)(this, currentEntry())

/**
 * The monthly statistics list arrives as a State and is passed unread, together with the license
 * and activation States. The destination therefore does not recompose when a new monthly record
 * appears.
 */
@Composable
internal fun AnimatedContentScope.CvtMonthlyDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean,
    monthlyCvtStats: State<List<CvtMonthlyStatsTracker.MonthlyRecord>>
) = CvtMonthlyProGateContent(
    navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage, isDemoMode, monthlyCvtStats
)(this, currentEntry())

/**
 * Calls invoke by name instead of using the call operator. Both forms run the same function, so
 * the result matches the other destinations.
 */
@Composable
internal fun AnimatedContentScope.MisfiresDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, misfireData: MisfireData, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>,
    appSettings: State<AppSettings>
) = MisfireRouteContent(
    navController, viewModel, licenseStatus, isActivatingOnline, misfireData, connectionStatus, batteryVoltage, isDemoMode,
    onRequestBluetoothConnect, vehicleProfile, appSettings
).invoke(this, currentEntry())

/**
 * Unlike its neighbours, this destination calls a member named content on PetrolProGateRoute
 * rather than invoke. The nine analysis States are passed positionally and unread. batteryMinV and
 * batteryMaxV are both State<Double>, and vacuumIdleSum and vacuum2500Sum are both State<Double?>.
 * A swap within either pair compiles, so the order must match PetrolProGateRoute's parameters.
 */
@Composable
internal fun AnimatedContentScope.PetrolDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, sensors: List<SensorItem>, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>,
    batteryMinV: State<Double>, batteryMaxV: State<Double>, vacuumIdleSum: State<Double?>, vacuum2500Sum: State<Double?>,
    readinessStatus: State<PetrolDiagnostics.ReadinessStatus?>, autoPowerBalanceState: State<AutoPowerBalanceUiState>,
    crankResult: State<BatteryCrankAnalyzer.CrankResult?>, isRunningCrankTest: State<Boolean>, ecuTrimStatus: State<String>
) = PetrolProGateRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, sensors, connectionStatus, batteryVoltage, isDemoMode,
    onRequestBluetoothConnect, vehicleProfile, batteryMinV, batteryMaxV, vacuumIdleSum, vacuum2500Sum, readinessStatus,
    autoPowerBalanceState, crankResult, isRunningCrankTest, ecuTrimStatus
).content(this, currentEntry())

/**
 * absData is the plain value taken at this recomposition. vehicleProfile and appSettings stay
 * States for the route to consume.
 */
@Composable
internal fun AnimatedContentScope.AbsDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, absData: AbsData, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>,
    appSettings: State<AppSettings>
) = AbsProGateContent(
    navController, viewModel, licenseStatus, isActivatingOnline, absData, connectionStatus, batteryVoltage, isDemoMode,
    onRequestBluetoothConnect, vehicleProfile, appSettings
)(this, currentEntry())

/**
 * Takes no licenseStatus or isActivatingOnline, unlike the destinations around it. Its argument
 * order starts with viewModel and puts navController sixth, following SrsContent's own signature
 * rather than the navController-first order of the gated routes.
 */
@Composable
internal fun AnimatedContentScope.SrsDestination(
    viewModel: DiagnosticViewModel, srsData: SrsData, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>
) = SrsContent(
    viewModel, srsData, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, vehicleProfile
)(this, currentEntry())

/**
 * Nothing is invoked with scope and entry here. BcmProGatedRoute is called directly with all eight
 * States unwrapped through .value. A change to the license, activation flag, profile, snapshot,
 * bit diffs, probes, module detail or scanning flag recomposes this destination and re-reads all
 * of them.
 */
@Composable
internal fun AnimatedContentScope.BcmDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, bcmData: BcmData, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>,
    bcmSnapshotA: State<String?>, bcmBitDiffs: State<List<BcmBitDiff.BitDiffEntry>>,
    extraModuleProbes: State<List<ExtraModuleProbe>>, extraModuleDetail: State<ExtraModuleDetail?>,
    isScanningExtraModules: State<Boolean>
) = BcmProGatedRoute(
    navController, viewModel, licenseStatus.value, isActivatingOnline.value, bcmData, connectionStatus, batteryVoltage,
    isDemoMode, onRequestBluetoothConnect, vehicleProfile.value, bcmSnapshotA.value, bcmBitDiffs.value,
    extraModuleProbes.value, extraModuleDetail.value, isScanningExtraModules.value
)

/**
 * Has no AnimatedContentScope receiver and reads all five States here, so HealthCheckProGatedRoute
 * receives plain values. Its argument order puts the health record, history and running flag
 * before connectionStatus, unlike most routes in this file.
 */
@Composable
internal fun HealthDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean,
    onRequestBluetoothConnect: () -> Unit, latestHealthCheck: State<HealthCheckEngine.HealthCheckRecord?>,
    healthHistory: State<List<HealthCheckEngine.HealthCheckRecord>>, isRunningHealthCheck: State<Boolean>
) = HealthCheckProGatedRoute(
    navController, viewModel, licenseStatus.value, isActivatingOnline.value, latestHealthCheck.value, healthHistory.value,
    isRunningHealthCheck.value, connectionStatus, batteryVoltage, isDemoMode, onRequestBluetoothConnect
)

/**
 * The bus scan and levelizer States are passed positionally and unread. isPollingLevelizer and
 * isInitializingLevelizer are adjacent State<Boolean> arguments, so the order must match
 * LevelizerProGateRoute exactly because a swap would still compile. levelizerBaselineBytes carries
 * a nullable ByteArray.
 */
@Composable
internal fun AnimatedContentScope.LevelizerDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean,
    onRequestBluetoothConnect: () -> Unit, busScanResult: State<FullBusScanResult?>, isScanningBus: State<Boolean>,
    levelizerTarget: State<DiagnosticViewModel.LevelizerTargetConfig?>, levelizerSnapshot: State<LevelizerSnapshot?>,
    levelizerChannels: State<List<LevelizerAnalyzer.ChannelReading>>, levelizerBaselineBytes: State<ByteArray?>,
    isPollingLevelizer: State<Boolean>, isInitializingLevelizer: State<Boolean>, levelizerInitResult: State<String?>
) = LevelizerProGateRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage, isDemoMode,
    onRequestBluetoothConnect, busScanResult, isScanningBus, levelizerTarget, levelizerSnapshot, levelizerChannels,
    levelizerBaselineBytes, isPollingLevelizer, isInitializingLevelizer, levelizerInitResult
)(this, currentEntry())

/**
 * gasRuntime, gasTune and gasBudget are plain values, so a new tune or budget reaches the route
 * only when this destination recomposes. The report path, tune comparison and live fuel map bins
 * are States handed on unread.
 */
@Composable
internal fun AnimatedContentScope.LpgDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, sensors: List<SensorItem>, misfireData: MisfireData, connectionStatus: ConnectionStatus,
    batteryVoltage: Double, isDemoMode: Boolean, gasRuntime: GasRuntime, gasTune: GasTuneState, gasBudget: GasBudgetSummary,
    onRequestBluetoothConnect: () -> Unit, vehicleProfile: State<VehicleProfile>, appSettings: State<AppSettings>,
    lastReportPath: State<String?>, tuneComparison: State<GasTuneComparison?>,
    liveFuelMapBins: State<List<LiveFuelMapAnalyzer.MapBinSummary>>
) = LpgProGateRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, sensors, misfireData, connectionStatus, batteryVoltage,
    isDemoMode, gasRuntime, gasTune, gasBudget, onRequestBluetoothConnect, vehicleProfile, appSettings, lastReportPath,
    tuneComparison, liveFuelMapBins
)(this, currentEntry())

/**
 * Takes the same eight arguments as ChartsSensorDestination below. The two destinations differ
 * only in building PlainChartsRoute here and ChartsRoute there.
 */
@Composable
internal fun AnimatedContentScope.ChartsDestination(
    viewModel: DiagnosticViewModel, sensors: List<SensorItem>, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit, appSettings: State<AppSettings>
) = PlainChartsRoute(
    viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, appSettings
)(this, currentEntry())

/**
 * Shares ChartsDestination's arguments and adds ecmVvtDebugHex, a nullable String State handed to
 * AllSensorsRoute unread.
 */
@Composable
internal fun AnimatedContentScope.SensorsDestination(
    viewModel: DiagnosticViewModel, sensors: List<SensorItem>, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit,
    appSettings: State<AppSettings>, ecmVvtDebugHex: State<String?>
) = AllSensorsRoute(
    viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, appSettings,
    ecmVvtDebugHex
)(this, currentEntry())

/**
 * cvtData and misfireData are plain values, so the dashboard gets new CVT and misfire readings
 * only when this destination recomposes with them. appSettings is the only State.
 */
@Composable
internal fun AnimatedContentScope.DashboardDestination(
    viewModel: DiagnosticViewModel, sensors: List<SensorItem>, cvtData: CvtData, misfireData: MisfireData,
    connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean, navController: NavHostController,
    onRequestBluetoothConnect: () -> Unit, appSettings: State<AppSettings>
) = DashboardRoute(
    viewModel, sensors, cvtData, misfireData, connectionStatus, batteryVoltage, isDemoMode, navController,
    onRequestBluetoothConnect, appSettings
)(this, currentEntry())

/**
 * Uses ChartsRoute with an argument list identical to ChartsDestination's. Changes to one
 * signature need the matching change only in its own route type.
 */
@Composable
internal fun AnimatedContentScope.ChartsSensorDestination(
    viewModel: DiagnosticViewModel, sensors: List<SensorItem>, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit, appSettings: State<AppSettings>
) = ChartsRoute(
    viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, appSettings
)(this, currentEntry())

/**
 * allDtcs and isDtcScanning are snapshots of this recomposition. dtcHistory and the scan report, a
 * map keyed by EcuModule, stay States. gasRuntime is passed here as it is to the CVT and LPG
 * destinations.
 */
@Composable
internal fun AnimatedContentScope.DtcDestination(
    viewModel: DiagnosticViewModel, allDtcs: List<DtcCode>, isDtcScanning: Boolean, connectionStatus: ConnectionStatus,
    batteryVoltage: Double, isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit,
    gasRuntime: GasRuntime, dtcHistory: State<List<DtcHistoryEntry>>, dtcScanReport: State<Map<EcuModule, DtcModuleScan>>
) = DtcRoute(
    viewModel, allDtcs, isDtcScanning, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect,
    gasRuntime, dtcHistory, dtcScanReport
)(this, currentEntry())

/**
 * FreezeFrameRoute is called directly and takes the back stack entry as its first argument,
 * instead of being built and then invoked with (scope, entry). currentEntry() is still evaluated
 * during this composition.
 */
@Composable
internal fun AnimatedContentScope.FreezeDestination(
    viewModel: DiagnosticViewModel, freezeFrame: FreezeFrameData, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit, appSettings: State<AppSettings>
) = FreezeFrameRoute(
    currentEntry(), viewModel, freezeFrame, connectionStatus, batteryVoltage, isDemoMode, navController,
    onRequestBluetoothConnect, appSettings
)

/**
 * Same shape as FreezeDestination: the entry goes first to EcuIdentifiersRoute. ecuIdInfo is a
 * plain value and vehicleProfile a State.
 */
@Composable
internal fun AnimatedContentScope.EcuIdDestination(
    viewModel: DiagnosticViewModel, ecuIdInfo: EcuIdInfo, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit,
    vehicleProfile: State<VehicleProfile>
) = EcuIdentifiersRoute(
    currentEntry(), viewModel, ecuIdInfo, connectionStatus, batteryVoltage, isDemoMode, navController,
    onRequestBluetoothConnect, vehicleProfile
)

/**
 * sensors is a plain list, while adapterConfig, vehicleProfile, appSettings, pairedDevices,
 * lastReportPath and backgroundModeEnabled are States passed unread. lastReportPath is the same
 * kind of State that LpgDestination receives.
 */
@Composable
internal fun AnimatedContentScope.SettingsDestination(
    viewModel: DiagnosticViewModel, sensors: List<SensorItem>, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, adapterConfig: State<AdapterConfig>,
    vehicleProfile: State<VehicleProfile>, appSettings: State<AppSettings>, pairedDevices: State<List<PairedDeviceInfo>>,
    lastReportPath: State<String?>, backgroundModeEnabled: State<Boolean>
) = ConsultDiagAppSettingsContent(
    viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode, navController, adapterConfig, vehicleProfile,
    appSettings, pairedDevices, lastReportPath, backgroundModeEnabled
)(this, currentEntry())

/**
 * isRecordingCsv, csvSampleCount and logSessions are plain values, so a growing sample count
 * reaches the route only as this destination recomposes with new counts. logSeries stays a State.
 */
@Composable
internal fun AnimatedContentScope.DatalogDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, isRecordingCsv: Boolean, csvSampleCount: Int, logSessions: List<LogSessionInfo>,
    connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean, onRequestBluetoothConnect: () -> Unit,
    logSeries: State<LogSeries?>
) = LicenseGatedDataLogRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, isRecordingCsv, csvSampleCount, logSessions,
    connectionStatus, batteryVoltage, isDemoMode, onRequestBluetoothConnect, logSeries
)(this, currentEntry())

/**
 * accelState is a snapshot value and appSettings the only State passed to AccelerationRoute.
 */
@Composable
internal fun AnimatedContentScope.AccelerationDestination(
    viewModel: DiagnosticViewModel, accelState: AccelerationState, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, onRequestBluetoothConnect: () -> Unit, appSettings: State<AppSettings>
) = AccelerationRoute(
    viewModel, accelState, connectionStatus, batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, appSettings
)(this, currentEntry())

/**
 * Takes no connect callback and no settings. terminalLines is a plain list, so new lines reach
 * TerminalRoute only through recomposition of this destination.
 */
@Composable
internal fun AnimatedContentScope.TerminalDestination(
    viewModel: DiagnosticViewModel, terminalLines: List<TerminalLine>, connectionStatus: ConnectionStatus,
    batteryVoltage: Double, isDemoMode: Boolean, navController: NavHostController
) = TerminalRoute(viewModel, terminalLines, connectionStatus, batteryVoltage, isDemoMode, navController)(this, currentEntry())

/**
 * Receives only the license, activation and connection values. No vehicle or gas data is passed,
 * unlike LpgDestination.
 */
@Composable
internal fun AnimatedContentScope.GasAdapterDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean
) = GasAdapterProGateRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage, isDemoMode
)(this, currentEntry())

/**
 * Needs no State at all: every argument is a plain value or the navigation controller.
 */
@Composable
internal fun AnimatedContentScope.HelpDestination(
    viewModel: DiagnosticViewModel, connectionStatus: ConnectionStatus, batteryVoltage: Double, isDemoMode: Boolean,
    navController: NavHostController
) = HelpRoute(viewModel, connectionStatus, batteryVoltage, isDemoMode, navController)(this, currentEntry())

/**
 * Has no animation scope and uses no back stack entry. AboutRoute is a plain composable that takes
 * its values directly and unwraps the three States itself.
 */
@Composable
internal fun AboutDestination(
    viewModel: DiagnosticViewModel, obdProtocolText: String, connectionStatus: ConnectionStatus, batteryVoltage: Double,
    isDemoMode: Boolean, navController: NavHostController, vehicleProfile: State<VehicleProfile>,
    adapterConfig: State<AdapterConfig>, elmVersionText: State<String>
) = AboutRoute(
    viewModel, obdProtocolText, connectionStatus, batteryVoltage, isDemoMode, navController, vehicleProfile, adapterConfig,
    elmVersionText
)

/**
 * Here batteryVoltage comes before connectionStatus, the reverse of most routes, and the call to
 * ReferenceStandardsRoute keeps that order. userBaselines is a State of
 * ReferenceStandards.UserBaseline entries handed on unread.
 */
@Composable
internal fun AnimatedContentScope.StandardsDestination(
    navController: NavHostController, viewModel: DiagnosticViewModel, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>, sensors: List<SensorItem>, cvtData: CvtData, batteryVoltage: Double,
    connectionStatus: ConnectionStatus, isDemoMode: Boolean, vehicleProfile: State<VehicleProfile>,
    userBaselines: State<List<ReferenceStandards.UserBaseline>>
) = ReferenceStandardsRoute(
    navController, viewModel, licenseStatus, isActivatingOnline, sensors, cvtData, batteryVoltage, connectionStatus,
    isDemoMode, vehicleProfile, userBaselines
)(this, currentEntry())

/**
 * Takes neither batteryVoltage nor a connect callback, and navController precedes connectionStatus
 * in the call.
 */
@Composable
internal fun AnimatedContentScope.SymptomsDestination(
    viewModel: DiagnosticViewModel, navController: NavHostController, connectionStatus: ConnectionStatus, isDemoMode: Boolean
) = SymptomTreeRoute(viewModel, navController, connectionStatus, isDemoMode)(this, currentEntry())

/**
 * logSessions is the same kind of plain list DatalogDestination receives, passed here with only
 * the view model and controller.
 */
@Composable
internal fun AnimatedContentScope.LogReplayDestination(
    viewModel: DiagnosticViewModel, logSessions: List<LogSessionInfo>, navController: NavHostController
) = LogReplayContent(viewModel, logSessions, navController)(this, currentEntry())

/**
 * Passes the license and activation States unread, with viewModel placed before navController in
 * the argument order.
 */
@Composable
internal fun AnimatedContentScope.ActivationDestination(
    viewModel: DiagnosticViewModel, navController: NavHostController, licenseStatus: State<LicenseCodec.LicenseStatus>,
    isActivatingOnline: State<Boolean>
) = ActivationContent(viewModel, navController, licenseStatus, isActivatingOnline)(this, currentEntry())
