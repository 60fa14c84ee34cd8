/*
 * Hosts the app's navigation graph and a reconnect banner, fed from values the app scaffold has
 * already collected. ConsultDiagAppBody takes those values and wraps a subset in
 * rememberUpdatedState holders. It then builds a ConsultDiagAppNavHostContent and invokes it at
 * once with the scaffold padding. The invoke method remembers one NavGraphBuilder lambda keyed on
 * the captured values, registers one composable route per screen, and hands the lambda to NavHost
 * starting at "home". It also draws the banner while isReconnecting holds true. Plain values act
 * as remember keys, so a change in any of them produces a new builder, while State holders keep
 * their identity and only their contents change.
 */
package com.velmevex.consultdiag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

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
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.screens.AutoPowerBalanceUiState
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Scaffold content of ConsultDiagApp: the NavHost with all destinations and the reconnect banner on top.
 */
private class ConsultDiagAppNavHostContent(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val vehicleProfile: State<VehicleProfile>,
    private val adapterConfig: State<AdapterConfig>,
    private val connectionStatus: ConnectionStatus,
    private val ecuConnected: Boolean,
    private val isDemoMode: Boolean,
    private val obdProtocolText: String,
    private val batteryVoltage: Double,
    private val statusMessage: State<String?>,
    private val autoStartConsumed: State<Boolean>,
    private val appSettings: State<AppSettings>,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val onRequestBluetoothConnect: () -> Unit,
    private val isActivatingOnline: State<Boolean>,
    private val cvtData: CvtData,
    private val tripState: TripComputerState,
    private val disabledCylinders: State<Set<Int>>,
    private val powerBalanceRpm: State<Int>,
    private val powerBalanceMinRpm: State<Int>,
    private val sensors: List<SensorItem>,
    private val misfireData: MisfireData,
    private val gasRuntime: GasRuntime,
    private val baseline: BaselineSnapshot?,
    private val cvtThermalSnapshot: State<CvtThermalPassport.Snapshot>,
    private val monthlyCvtStats: State<List<CvtMonthlyStatsTracker.MonthlyRecord>>,
    private val batteryMinV: State<Double>,
    private val batteryMaxV: State<Double>,
    private val vacuumIdleSum: State<Double?>,
    private val vacuum2500Sum: State<Double?>,
    private val readinessStatus: State<PetrolDiagnostics.ReadinessStatus?>,
    private val autoPowerBalanceState: State<AutoPowerBalanceUiState>,
    private val crankResult: State<BatteryCrankAnalyzer.CrankResult?>,
    private val isRunningCrankTest: State<Boolean>,
    private val ecuTrimStatus: State<String>,
    private val absData: AbsData,
    private val srsData: SrsData,
    private val bcmData: BcmData,
    private val bcmSnapshotA: State<String?>,
    private val bcmBitDiffs: State<List<BcmBitDiff.BitDiffEntry>>,
    private val extraModuleProbes: State<List<ExtraModuleProbe>>,
    private val extraModuleDetail: State<ExtraModuleDetail?>,
    private val isScanningExtraModules: State<Boolean>,
    private val latestHealthCheck: State<HealthCheckEngine.HealthCheckRecord?>,
    private val healthHistory: State<List<HealthCheckEngine.HealthCheckRecord>>,
    private val isRunningHealthCheck: State<Boolean>,
    private val busScanResult: State<FullBusScanResult?>,
    private val isScanningBus: State<Boolean>,
    private val levelizerTarget: State<DiagnosticViewModel.LevelizerTargetConfig?>,
    private val levelizerSnapshot: State<LevelizerSnapshot?>,
    private val levelizerChannels: State<List<LevelizerAnalyzer.ChannelReading>>,
    private val levelizerBaselineBytes: State<ByteArray?>,
    private val isPollingLevelizer: State<Boolean>,
    private val isInitializingLevelizer: State<Boolean>,
    private val levelizerInitResult: State<String?>,
    private val gasTune: GasTuneState,
    private val lastReportPath: State<String?>,
    private val gasBudget: GasBudgetSummary,
    private val tuneComparison: State<GasTuneComparison?>,
    private val liveFuelMapBins: State<List<LiveFuelMapAnalyzer.MapBinSummary>>,
    private val ecmVvtDebugHex: State<String?>,
    private val allDtcs: List<DtcCode>,
    private val isDtcScanning: Boolean,
    private val dtcHistory: State<List<DtcHistoryEntry>>,
    private val dtcScanReport: State<Map<EcuModule, DtcModuleScan>>,
    private val freezeFrame: FreezeFrameData,
    private val ecuIdInfo: EcuIdInfo,
    private val pairedDevices: State<List<PairedDeviceInfo>>,
    private val backgroundModeEnabled: State<Boolean>,
    private val isRecordingCsv: Boolean,
    private val csvSampleCount: Int,
    private val logSessions: List<LogSessionInfo>,
    private val logSeries: State<LogSeries?>,
    private val accelState: AccelerationState,
    private val terminalLines: List<TerminalLine>,
    private val elmVersionText: State<String>,
    private val userBaselines: State<List<ReferenceStandards.UserBaseline>>,
    private val isReconnecting: State<Boolean>
) {
    // This is called as a function on a freshly built instance each time ConsultDiagAppBody
    // recomposes. The instance holds no state of its own, so anything that must survive
    // recomposition lives in the remember slots of this call. Reading isReconnecting.value further
    // down subscribes this composable scope to that holder, so toggling the flag recomposes here
    // without changing the graph builder.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Only the bottom inset from innerPadding is applied; its top, start and end values are
        // not used in this box. TopStart places NavHost at the origin, while the banner sets its
        // own TopCenter alignment.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = innerPadding.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // The outer braces are the remember calculation and the inner braces are the returned
            // NavGraphBuilder lambda, so the lambda object is cached until some key differs by
            // equals. Holders from rememberUpdatedState keep their identity, so they never trip a
            // key; plain values do. For example, if batteryVoltage goes from 12.4 to 12.5, the key
            // list differs and a new builder is created. If appSettings changes, only its holder's
            // value is rewritten, the same builder stays, and destinations reading
            // appSettings.value recompose instead. Every field the builder captures must be listed
            // here, or a plain value would stay at its first composed value. isReconnecting is not
            // a key because only the banner reads it.
            val builder: NavGraphBuilder.() -> Unit = remember(
                viewModel, vehicleProfile, adapterConfig, connectionStatus, ecuConnected, isDemoMode,
                obdProtocolText, batteryVoltage, statusMessage, autoStartConsumed, appSettings, licenseStatus,
                navController, onRequestBluetoothConnect, isActivatingOnline, cvtData, tripState, disabledCylinders,
                powerBalanceRpm, powerBalanceMinRpm, sensors, misfireData, gasRuntime, baseline,
                cvtThermalSnapshot, monthlyCvtStats,
                batteryMinV, batteryMaxV, vacuumIdleSum, vacuum2500Sum, readinessStatus, autoPowerBalanceState,
                crankResult, isRunningCrankTest, ecuTrimStatus, absData, srsData, bcmData, bcmSnapshotA,
                bcmBitDiffs, extraModuleProbes, extraModuleDetail, isScanningExtraModules, latestHealthCheck,
                healthHistory, isRunningHealthCheck, busScanResult, isScanningBus, levelizerTarget,
                levelizerSnapshot, levelizerChannels, levelizerBaselineBytes, isPollingLevelizer,
                isInitializingLevelizer, levelizerInitResult, gasTune, lastReportPath, gasBudget,
                tuneComparison, liveFuelMapBins, ecmVvtDebugHex, allDtcs, isDtcScanning, dtcHistory,
                dtcScanReport, freezeFrame, ecuIdInfo, pairedDevices, backgroundModeEnabled,
                isRecordingCsv, csvSampleCount, logSessions, logSeries, accelState, terminalLines,
                elmVersionText, userBaselines
            ) {
                {
                // This is the start destination, and the string must stay equal to the
                // startDestination passed to NavHost below, or the graph has no start route to
                // open.
                composable("home") {
                    // Besides the shared connection fields, home gets ecuConnected and
                    // obdProtocolText as plain values, so a change in either yields a new builder.
                    // statusMessage and autoStartConsumed arrive as holders that are read inside
                    // the destination.
                    HomeDestination(viewModel, connectionStatus, ecuConnected, isDemoMode, obdProtocolText,
                        batteryVoltage, navController, onRequestBluetoothConnect, vehicleProfile, adapterConfig,
                        statusMessage, autoStartConsumed, appSettings, licenseStatus
                    )
                }
                composable("cvt") {
                    // This route takes the most inputs. cvtData, tripState, sensors, misfireData,
                    // gasRuntime and baseline are plain snapshots captured in the builder. The
                    // power-balance values and cvtThermalSnapshot are holders, so their updates
                    // reach the destination through .value without a new builder.
                    CvtDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, cvtData, tripState, connectionStatus, batteryVoltage,
                        isDemoMode, sensors, misfireData, gasRuntime, baseline, onRequestBluetoothConnect, vehicleProfile, appSettings,
                        disabledCylinders, powerBalanceRpm, powerBalanceMinRpm, cvtThermalSnapshot
                    )
                }
                // Monthly CVT statistics reach this route only as the monthlyCvtStats holder; the
                // other inputs are the connection and licence values that most routes share.
                composable("cvt_monthly") {
                    CvtMonthlyDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage,
                        isDemoMode, monthlyCvtStats
                    )
                }
                // misfireData is a plain value here and in cvt, lpg and dashboard. Because all
                // routes come from one builder, a new MisfireData that is not equal to the
                // previous one replaces the builder for all of them at once.
                composable("misfires") {
                    MisfiresDestination(navController, viewModel, licenseStatus, isActivatingOnline,
                        misfireData, connectionStatus, batteryVoltage, isDemoMode, onRequestBluetoothConnect, vehicleProfile,
                        appSettings)
                }
                composable("petrol") {
                    // Arguments are positional and must follow PetrolDestination's parameter
                    // order. batteryMinV and batteryMaxV are both State<Double>, and vacuumIdleSum
                    // and vacuum2500Sum are both State<Double?>, so swapping either pair still
                    // compiles and exchanges the values shown.
                    PetrolDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, sensors, connectionStatus, batteryVoltage,
                        isDemoMode, onRequestBluetoothConnect, vehicleProfile, batteryMinV, batteryMaxV,
                        vacuumIdleSum, vacuum2500Sum, readinessStatus, autoPowerBalanceState,
                        crankResult, isRunningCrankTest, ecuTrimStatus
                    )
                }
                // absData is captured as a plain value, so each unequal AbsData produces a new
                // builder. Apart from that data argument, the inputs match the misfires route.
                composable("abs") {
                    AbsDestination(navController, viewModel, licenseStatus, isActivatingOnline,
                        absData, connectionStatus, batteryVoltage, isDemoMode, onRequestBluetoothConnect, vehicleProfile,
                        appSettings)
                }
                // srs takes viewModel first and receives neither licenseStatus nor
                // isActivatingOnline, so srsData and the connection fields are its only inputs.
                composable("srs") {
                    SrsDestination(viewModel, srsData, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, vehicleProfile)
                }
                composable("bcm") {
                    // bcmSnapshotA, bcmBitDiffs and the three extra-module values are holders, so
                    // filling them updates this screen through State reads. bcmData itself is a
                    // plain key.
                    BcmDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, bcmData, connectionStatus, batteryVoltage, isDemoMode,
                        onRequestBluetoothConnect, vehicleProfile, bcmSnapshotA, bcmBitDiffs,
                        extraModuleProbes, extraModuleDetail, isScanningExtraModules
                    )
                }
                composable("health") {
                    // All health-check inputs are holders, so a finished check or a new history
                    // list reaches the screen without invalidating the builder. connectionStatus
                    // and batteryVoltage are plain values and still do invalidate it.
                    HealthDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage,
                        isDemoMode, onRequestBluetoothConnect, latestHealthCheck, healthHistory, isRunningHealthCheck
                    )
                }
                composable("levelizer") {
                    // The bus-scan and levelizer values all arrive as holders.
                    // levelizerBaselineBytes is a ByteArray, and the structural policy of
                    // mutableStateOf compares arrays by reference. Only a new array instance
                    // notifies readers; an in-place edit of the same array does not.
                    LevelizerDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage,
                        isDemoMode, onRequestBluetoothConnect, busScanResult, isScanningBus,
                        levelizerTarget, levelizerSnapshot, levelizerChannels,
                        levelizerBaselineBytes, isPollingLevelizer, isInitializingLevelizer, levelizerInitResult
                    )
                }
                composable("lpg") {
                    // gasTune and gasBudget are plain values like sensors and gasRuntime, while
                    // lastReportPath, tuneComparison and liveFuelMapBins are holders.
                    // lastReportPath is the same holder the settings route reads.
                    LpgDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, sensors, misfireData, connectionStatus, batteryVoltage, isDemoMode,
                        gasRuntime, gasTune, gasBudget, onRequestBluetoothConnect, vehicleProfile,
                        appSettings, lastReportPath, tuneComparison, liveFuelMapBins
                    )
                }
                // The bare charts route takes no arguments; sensor-specific charts use the query
                // route registered after dashboard.
                composable("charts") {
                    ChartsDestination(viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, appSettings)
                }
                // ecmVvtDebugHex is the only input beyond those of charts, and it is passed as a
                // holder.
                composable("sensors") {
                    SensorsDestination(viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, appSettings, ecmVvtDebugHex)
                }
                composable("dashboard") {
                    // This route combines the plain sensors, cvtData and misfireData values, so
                    // any unequal new value among them replaces the builder this route is composed
                    // from.
                    DashboardDestination(viewModel, sensors, cvtData, misfireData, connectionStatus,
                        batteryVoltage, isDemoMode, navController, onRequestBluetoothConnect, appSettings
                    )
                }
                // The route declares an optional sensorId query argument that is nullable and
                // defaults to null, so it can be navigated to with the query omitted.
                composable(
                    route = "charts?sensorId={sensorId}",
                    arguments = listOf(navArgument("sensorId") { type = NavType.StringType; nullable = true; defaultValue = null })
                ) {
                    // The destination receives the same inputs as the plain charts route.
                    ChartsSensorDestination(viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, appSettings)
                }
                composable("dtc") {
                    // allDtcs and isDtcScanning are plain keys, so starting or ending a scan flips
                    // a key and yields a new builder. The history and the per-module report, keyed
                    // by EcuModule, arrive as holders.
                    DtcDestination(viewModel, allDtcs, isDtcScanning, connectionStatus, batteryVoltage,
                        isDemoMode, navController, onRequestBluetoothConnect, gasRuntime, dtcHistory, dtcScanReport)
                }
                composable("freeze") {
                    // freezeFrame is a plain FreezeFrameData value, while appSettings goes in as a
                    // holder.
                    FreezeDestination(viewModel, freezeFrame, connectionStatus, batteryVoltage,
                        isDemoMode, navController, onRequestBluetoothConnect, appSettings)
                }
                composable("ecuid") {
                    // ecuIdInfo is plain. vehicleProfile goes in as a holder, the same one that
                    // home, cvt and several other routes read.
                    EcuIdDestination(viewModel, ecuIdInfo, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, vehicleProfile)
                }
                composable("settings") {
                    // Settings is the only route given pairedDevices and backgroundModeEnabled,
                    // both as holders. It also receives adapterConfig, which elsewhere only home
                    // and about get.
                    SettingsDestination(
                        viewModel, sensors, connectionStatus, batteryVoltage, isDemoMode, navController,
                        adapterConfig, vehicleProfile, appSettings, pairedDevices, lastReportPath, backgroundModeEnabled
                    )
                }
                composable("datalog") {
                    // isRecordingCsv and csvSampleCount are plain keys, so each sample-count step,
                    // say from 41 to 42, yields a new builder while recording runs. logSeries is a
                    // holder.
                    DatalogDestination(navController, viewModel, licenseStatus, isActivatingOnline, isRecordingCsv, csvSampleCount, logSessions,
                        connectionStatus, batteryVoltage, isDemoMode, onRequestBluetoothConnect, logSeries)
                }
                composable("acceleration") {
                    // accelState is a plain AccelerationState, so each unequal state instance
                    // replaces the builder.
                    AccelerationDestination(viewModel, accelState, connectionStatus, batteryVoltage, isDemoMode,
                        navController, onRequestBluetoothConnect, appSettings)
                }
                composable("terminal") {
                    // terminalLines is a plain list, and List equality is structural. A new list
                    // with the same lines keeps the builder, while an appended line replaces it.
                    TerminalDestination(viewModel, terminalLines, connectionStatus, batteryVoltage, isDemoMode,
                        navController)
                }
                composable("gas_adapter") {
                    // This route gets only the connection and licence inputs, with no vehicle or
                    // sensor data.
                    GasAdapterDestination(
                        navController, viewModel, licenseStatus, isActivatingOnline, connectionStatus, batteryVoltage, isDemoMode
                    )
                }
                composable("help") {
                    // Unlike most connection-aware routes, no onRequestBluetoothConnect is passed
                    // here.
                    HelpDestination(viewModel, connectionStatus, batteryVoltage, isDemoMode, navController)
                }
                composable("about") {
                    // obdProtocolText and elmVersionText arrive in different forms: the first is a
                    // plain key and the second a holder.
                    AboutDestination(viewModel, obdProtocolText, connectionStatus, batteryVoltage,
                        isDemoMode, navController, vehicleProfile, adapterConfig, elmVersionText)
                }
                composable("standards") {
                    // The argument order differs from cvt, with batteryVoltage before
                    // connectionStatus. Their types differ, so a swap would fail to compile rather
                    // than exchange values.
                    StandardsDestination(navController, viewModel, licenseStatus, isActivatingOnline,
                        sensors, cvtData, batteryVoltage, connectionStatus, isDemoMode, vehicleProfile,
                        userBaselines)
                }
                composable("symptoms") {
                    // This route takes viewModel, navController and two connection values only.
                    SymptomsDestination(viewModel, navController, connectionStatus, isDemoMode)
                }
                composable("log_replay") {
                    // This route shares the plain logSessions list with datalog, so a new unequal
                    // session list replaces the builder both are composed from.
                    LogReplayDestination(viewModel, logSessions, navController)
                }
                composable("activation") {
                    // licenseStatus and isActivatingOnline are the same holders most feature
                    // routes receive, so a change written into them is seen by all of those routes
                    // through State reads.
                    ActivationDestination(viewModel, navController, licenseStatus, isActivatingOnline)
                }
            }
            }
            // A new builder instance reaches NavHost whenever a remember key changes. The start
            // route named here must be one the builder registers.
            NavHost(navController = navController, startDestination = "home", builder = builder)
            // The banner is composed after NavHost, so it is drawn above the current destination
            // in the same Box.
            if (isReconnecting.value) {
                // TopCenter alignment with fillMaxWidth spans the banner across the top edge over
                // the destination content, on the warningAmber background.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(warningAmber)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // The message tells the user the adapter link was lost and a reconnect is in
                    // progress. It is set in black bold 12 sp text on the amber background.
                    Text(
                        "Связь с адаптером потеряна — переподключение…",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Builds the NavHost content from the values ConsultDiagApp collected. Values that the
 * destinations read through State are wrapped once per slot with rememberUpdatedState, so the
 * holder keeps its identity (the graph builder stays) while its value follows each recomposition.
 */
@Composable
internal fun ConsultDiagAppBody(
    innerPadding: PaddingValues,
    navController: NavHostController,
    viewModel: DiagnosticViewModel,
    vehicleProfile: VehicleProfile,
    adapterConfig: AdapterConfig,
    connectionStatus: ConnectionStatus,
    ecuConnected: Boolean,
    isDemoMode: Boolean,
    obdProtocolText: String,
    batteryVoltage: Double,
    statusMessage: String?,
    autoStartConsumed: Boolean,
    appSettings: AppSettings,
    licenseStatus: LicenseCodec.LicenseStatus,
    onRequestBluetoothConnect: () -> Unit,
    isActivatingOnline: Boolean,
    cvtData: CvtData,
    tripState: TripComputerState,
    disabledCylinders: Set<Int>,
    powerBalanceRpm: Int,
    powerBalanceMinRpm: Int,
    sensors: List<SensorItem>,
    misfireData: MisfireData,
    gasRuntime: GasRuntime,
    baseline: BaselineSnapshot?,
    cvtThermalSnapshot: CvtThermalPassport.Snapshot,
    monthlyCvtStats: List<CvtMonthlyStatsTracker.MonthlyRecord>,
    batteryMinV: Double,
    batteryMaxV: Double,
    vacuumIdleSum: Double?,
    vacuum2500Sum: Double?,
    readinessStatus: PetrolDiagnostics.ReadinessStatus?,
    autoPowerBalanceState: AutoPowerBalanceUiState,
    crankResult: BatteryCrankAnalyzer.CrankResult?,
    isRunningCrankTest: Boolean,
    ecuTrimStatus: String,
    absData: AbsData,
    srsData: SrsData,
    bcmData: BcmData,
    bcmSnapshotA: String?,
    bcmBitDiffs: List<BcmBitDiff.BitDiffEntry>,
    extraModuleProbes: List<ExtraModuleProbe>,
    extraModuleDetail: ExtraModuleDetail?,
    isScanningExtraModules: Boolean,
    latestHealthCheck: HealthCheckEngine.HealthCheckRecord?,
    healthHistory: List<HealthCheckEngine.HealthCheckRecord>,
    isRunningHealthCheck: Boolean,
    busScanResult: FullBusScanResult?,
    isScanningBus: Boolean,
    levelizerTarget: DiagnosticViewModel.LevelizerTargetConfig?,
    levelizerSnapshot: LevelizerSnapshot?,
    levelizerChannels: List<LevelizerAnalyzer.ChannelReading>,
    levelizerBaselineBytes: ByteArray?,
    isPollingLevelizer: Boolean,
    isInitializingLevelizer: Boolean,
    levelizerInitResult: String?,
    gasTune: GasTuneState,
    lastReportPath: String?,
    gasBudget: GasBudgetSummary,
    tuneComparison: GasTuneComparison?,
    liveFuelMapBins: List<LiveFuelMapAnalyzer.MapBinSummary>,
    ecmVvtDebugHex: String?,
    allDtcs: List<DtcCode>,
    isDtcScanning: Boolean,
    dtcHistory: List<DtcHistoryEntry>,
    dtcScanReport: Map<EcuModule, DtcModuleScan>,
    freezeFrame: FreezeFrameData,
    ecuIdInfo: EcuIdInfo,
    pairedDevices: List<PairedDeviceInfo>,
    backgroundModeEnabled: Boolean,
    isRecordingCsv: Boolean,
    csvSampleCount: Int,
    logSessions: List<LogSessionInfo>,
    logSeries: LogSeries?,
    accelState: AccelerationState,
    terminalLines: List<TerminalLine>,
    elmVersionText: String,
    userBaselines: List<ReferenceStandards.UserBaseline>,
    isReconnecting: Boolean,
) {
    // A fresh ConsultDiagAppNavHostContent is built on every recomposition and invoked at once.
    // Each rememberUpdatedState call owns a remember slot by position, so the calls must stay
    // unconditional and in a fixed order, or holders would shift between slots. Arguments are
    // positional against the constructor, and many neighbours share a type, such as
    // isPollingLevelizer and isInitializingLevelizer or batteryMinV and batteryMaxV. A reordering
    // of those therefore compiles and exchanges values. isReconnecting is wrapped last so that
    // invoke reads it from a holder.
    ConsultDiagAppNavHostContent(
        navController,
        viewModel,
        rememberUpdatedState(vehicleProfile),
        rememberUpdatedState(adapterConfig),
        connectionStatus,
        ecuConnected,
        isDemoMode,
        obdProtocolText,
        batteryVoltage,
        rememberUpdatedState(statusMessage),
        rememberUpdatedState(autoStartConsumed),
        rememberUpdatedState(appSettings),
        rememberUpdatedState(licenseStatus),
        onRequestBluetoothConnect,
        rememberUpdatedState(isActivatingOnline),
        cvtData,
        tripState,
        rememberUpdatedState(disabledCylinders),
        rememberUpdatedState(powerBalanceRpm),
        rememberUpdatedState(powerBalanceMinRpm),
        sensors,
        misfireData,
        gasRuntime,
        baseline,
        rememberUpdatedState(cvtThermalSnapshot),
        rememberUpdatedState(monthlyCvtStats),
        rememberUpdatedState(batteryMinV),
        rememberUpdatedState(batteryMaxV),
        rememberUpdatedState(vacuumIdleSum),
        rememberUpdatedState(vacuum2500Sum),
        rememberUpdatedState(readinessStatus),
        rememberUpdatedState(autoPowerBalanceState),
        rememberUpdatedState(crankResult),
        rememberUpdatedState(isRunningCrankTest),
        rememberUpdatedState(ecuTrimStatus),
        absData,
        srsData,
        bcmData,
        rememberUpdatedState(bcmSnapshotA),
        rememberUpdatedState(bcmBitDiffs),
        rememberUpdatedState(extraModuleProbes),
        rememberUpdatedState(extraModuleDetail),
        rememberUpdatedState(isScanningExtraModules),
        rememberUpdatedState(latestHealthCheck),
        rememberUpdatedState(healthHistory),
        rememberUpdatedState(isRunningHealthCheck),
        rememberUpdatedState(busScanResult),
        rememberUpdatedState(isScanningBus),
        rememberUpdatedState(levelizerTarget),
        rememberUpdatedState(levelizerSnapshot),
        rememberUpdatedState(levelizerChannels),
        rememberUpdatedState(levelizerBaselineBytes),
        rememberUpdatedState(isPollingLevelizer),
        rememberUpdatedState(isInitializingLevelizer),
        rememberUpdatedState(levelizerInitResult),
        gasTune,
        rememberUpdatedState(lastReportPath),
        gasBudget,
        rememberUpdatedState(tuneComparison),
        rememberUpdatedState(liveFuelMapBins),
        rememberUpdatedState(ecmVvtDebugHex),
        allDtcs,
        isDtcScanning,
        rememberUpdatedState(dtcHistory),
        rememberUpdatedState(dtcScanReport),
        freezeFrame,
        ecuIdInfo,
        rememberUpdatedState(pairedDevices),
        rememberUpdatedState(backgroundModeEnabled),
        isRecordingCsv,
        csvSampleCount,
        logSessions,
        rememberUpdatedState(logSeries),
        accelState,
        terminalLines,
        rememberUpdatedState(elmVersionText),
        rememberUpdatedState(userBaselines),
        rememberUpdatedState(isReconnecting),
    )(innerPadding)
}
