/*
 * Connects to an ELM-style adapter over the transport chosen in the adapter settings, keeps the
 * link polled, and exposes everything read from the car as state flows for the screens. connectNow
 * builds the transport and the NissanConsultProtocol; startPolling then calls pollOnce in a loop,
 * which reads the modules chosen by the current PollingFocus, feeds the trip, LPG and CVT
 * analyzers, and ends with afterSample for alerts, CSV logging, the widget and the HUD. On-demand
 * actions go through withProtocol, which needs a live protocol and turns any exception into a
 * status message. Settings are read once at start and written back on every change. onCleared
 * saves trip totals and closes the link outside viewModelScope, because that scope is already
 * cancelled when it runs.
 */
package com.velmevex.consultdiag.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velmevex.consultdiag.analysis.AlertRuleCodec
import com.velmevex.consultdiag.analysis.AlertRulesEngine
import com.velmevex.consultdiag.analysis.BatteryCrankAnalyzer
import com.velmevex.consultdiag.analysis.BcmBitDiff
import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.CvtThermalPassport
import com.velmevex.consultdiag.analysis.GasMapExporter
import com.velmevex.consultdiag.analysis.GasMath
import com.velmevex.consultdiag.analysis.GasBudgetCalculator
import com.velmevex.consultdiag.analysis.HealthCheckEngine
import com.velmevex.consultdiag.analysis.LevelizerAnalyzer
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LiveFuelMapAnalyzer
import com.velmevex.consultdiag.analysis.PetrolDiagnostics
import com.velmevex.consultdiag.analysis.ReferenceStandards
import com.velmevex.consultdiag.analysis.TriggerConditions
import com.velmevex.consultdiag.analysis.TriggerLogEngine
import com.velmevex.consultdiag.analysis.TripComputerTracker
import com.velmevex.consultdiag.analysis.VinProfileMatcher
import com.velmevex.consultdiag.data.CrashReporter
import com.velmevex.consultdiag.data.CsvDataLogger
import com.velmevex.consultdiag.data.DiagnosticReportBuilder
import com.velmevex.consultdiag.data.LicenseManager
import com.velmevex.consultdiag.data.LogSeriesLoader
import com.velmevex.consultdiag.data.PdfReportBuilder
import com.velmevex.consultdiag.data.PersistedState
import com.velmevex.consultdiag.data.SettingsRepository
import com.velmevex.consultdiag.data.WidgetPublisher
import com.velmevex.consultdiag.model.AbsData
import com.velmevex.consultdiag.model.AccelerationState
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppLanguage
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.BcmActiveCommand
import com.velmevex.consultdiag.model.BcmComfortSettings
import com.velmevex.consultdiag.model.BcmData
import com.velmevex.consultdiag.model.CanModuleAddresses
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.ConnectionType
import com.velmevex.consultdiag.model.CvtData
import com.velmevex.consultdiag.model.DiagUiState
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcHistoryEntry
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.EcuIdInfo
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FreezeFrameData
import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.model.GasBudgetSummary
import com.velmevex.consultdiag.model.GasRefuel
import com.velmevex.consultdiag.model.GasRuntime
import com.velmevex.consultdiag.model.GasTuneComparison
import com.velmevex.consultdiag.model.GasTuneComparisonCell
import com.velmevex.consultdiag.model.GasTunePhase
import com.velmevex.consultdiag.model.GasTuneRecord
import com.velmevex.consultdiag.model.GasTuneSnapshot
import com.velmevex.consultdiag.model.GasTuneState
import com.velmevex.consultdiag.model.LogSeries
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.MisfireData
import com.velmevex.consultdiag.model.PairedDeviceInfo
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.TerminalLine
import com.velmevex.consultdiag.model.TripComputerState
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.BluetoothClassicTransport
import com.velmevex.consultdiag.protocol.BluetoothDeviceScanner
import com.velmevex.consultdiag.protocol.BluetoothLeTransport
import com.velmevex.consultdiag.protocol.DemoSimulatorTransport
import com.velmevex.consultdiag.protocol.ElmTransport
import com.velmevex.consultdiag.protocol.ExtraModuleDetail
import com.velmevex.consultdiag.protocol.ExtraModuleProbe
import com.velmevex.consultdiag.protocol.FullBusScanResult
import com.velmevex.consultdiag.protocol.GasLiveBridge
import com.velmevex.consultdiag.protocol.LevelizerSnapshot
import com.velmevex.consultdiag.protocol.NissanConsultProtocol
import com.velmevex.consultdiag.protocol.UsbSerialElmTransport
import com.velmevex.consultdiag.protocol.VoiceNotifier
import com.velmevex.consultdiag.protocol.WifiElmTransport
import com.velmevex.consultdiag.service.DiagHudService
import com.velmevex.consultdiag.service.HudSnapshot
import com.velmevex.consultdiag.ui.screens.AutoPowerBalanceUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's single view model: connection to the ELM327 adapter, polling by screen focus, every
 * module's data, licence, settings, LPG tuning and logging.
 */
class DiagnosticViewModel(application: Application) : AndroidViewModel(application) {

    /** The module the headlight levelizer screen talks to (picked from the bus scan or typed). */
    data class LevelizerTargetConfig(val isKLine: Boolean, val txHex: String, val rxHex: String, val label: String)

    /** PDF report contents: everything, the CVT part or the LPG part. */
    enum class PdfTemplate { FULL, CVT, GAS }

    /**
     * Each helper below belongs to this one view model. The analyzers keep running state that
     * updateCvt, updateTripAndGas and afterSample feed on each sample, and the reset methods
     * further down clear it.
     */
    private val settingsRepository = SettingsRepository(application)
    private val licenseManager = LicenseManager(application)
    internal val csvLogger = CsvDataLogger(application)
    internal val voiceNotifier = VoiceNotifier(application)
    internal val tripTracker = TripComputerTracker()
    private val monthlyStats = CvtMonthlyStatsTracker()
    private val thermalPassport = CvtThermalPassport()
    private val liveFuelMap = LiveFuelMapAnalyzer()
    private val alertRulesEngine = AlertRulesEngine()
    private val triggerLogEngine = TriggerLogEngine()

    // ── Settings and profile ─────────────────────────────────────────────────────────────────
    internal val _adapterConfig = MutableStateFlow(AdapterConfig())
    /**
     * Each setting is an internal mutable flow paired with a read-only public view. Code in the
     * same module can write it, while screens can only observe it.
     */
    val adapterConfig: StateFlow<AdapterConfig> = _adapterConfig.asStateFlow()
    /**
     * Holds this preset until the settings collector in init replaces it with the saved profile.
     */
    internal val _vehicleProfile = MutableStateFlow(VehiclePresets.teanaJ32Vq25)
    val vehicleProfile: StateFlow<VehicleProfile> = _vehicleProfile.asStateFlow()
    internal val _appSettings = MutableStateFlow(AppSettings())
    val appSettings: StateFlow<AppSettings> = _appSettings.asStateFlow()
    /**
     * Null means no petrol baseline has been saved. It feeds combineUiGas and gives nextFuelMode
     * its reference LTFT.
     */
    internal val _baseline = MutableStateFlow<BaselineSnapshot?>(null)

    // ── Connection ───────────────────────────────────────────────────────────────────────────
    internal val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    internal val _ecuConnected = MutableStateFlow(false)
    internal val _isDemoMode = MutableStateFlow(false)
    /**
     * Shows a dash until connectNow copies the protocol description from the initialize result.
     */
    internal val _obdProtocolText = MutableStateFlow("—")
    internal val _batteryVoltage = MutableStateFlow(0.0)
    /**
     * Here 0.0 means no reading has been taken yet. recordVoltage replaces it with the first
     * positive voltage instead of taking the minimum against zero.
     */
    internal val _batteryMinV = MutableStateFlow(0.0)
    val batteryMinV: StateFlow<Double> = _batteryMinV.asStateFlow()
    /**
     * Starts at 0.0, so the first positive reading becomes the maximum at once.
     */
    internal val _batteryMaxV = MutableStateFlow(0.0)
    val batteryMaxV: StateFlow<Double> = _batteryMaxV.asStateFlow()
    private val _elmVersionText = MutableStateFlow("—")
    val elmVersionText: StateFlow<String> = _elmVersionText.asStateFlow()
    /**
     * True only while the retry loop started by onLinkLost is running.
     */
    internal val _isReconnecting = MutableStateFlow(false)
    val isReconnecting: StateFlow<Boolean> = _isReconnecting.asStateFlow()
    private val _pairedDevices = MutableStateFlow<List<PairedDeviceInfo>>(emptyList())
    val pairedDevices: StateFlow<List<PairedDeviceInfo>> = _pairedDevices.asStateFlow()
    internal val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()
    /**
     * Set by consumeAutoStart and by every successful connect.
     */
    private val _autoStartConsumed = MutableStateFlow(false)
    val autoStartConsumed: StateFlow<Boolean> = _autoStartConsumed.asStateFlow()

    // ── Live data ────────────────────────────────────────────────────────────────────────────
    private val _sensors = MutableStateFlow<List<SensorItem>>(emptyList())
    internal val _cvtData = MutableStateFlow(CvtData())
    private val _misfireData = MutableStateFlow(MisfireData())
    internal val _absData = MutableStateFlow(AbsData())
    internal val _srsData = MutableStateFlow(SrsData())
    internal val _bcmData = MutableStateFlow(BcmData())
    /**
     * Holds the flat list of DTCs from the last scan. Its size also goes to the home-screen widget
     * in afterSample.
     */
    private val _allDtcs = MutableStateFlow<List<DtcCode>>(emptyList())
    private val _isDtcScanning = MutableStateFlow(false)
    private val _freezeFrame = MutableStateFlow(FreezeFrameData())
    internal val _ecuIdInfo = MutableStateFlow(EcuIdInfo())
    private val _terminalLines = MutableStateFlow<List<TerminalLine>>(emptyList())
    private val _accelState = MutableStateFlow(AccelerationState())
    internal val _isRecordingCsv = MutableStateFlow(false)
    private val _csvSampleCount = MutableStateFlow(0)
    private val _logSessions = MutableStateFlow<List<LogSessionInfo>>(emptyList())
    internal val _tripState = MutableStateFlow(TripComputerState())
    /**
     * Holds fuel mode, per-fuel distance, consumption, cost and misfire counts. Every sample with
     * a MAF reading rebuilds it from the previous value in updateTripAndGas.
     */
    private val _gasRuntime = MutableStateFlow(GasRuntime())
    private val _gasTune = MutableStateFlow(GasTuneState())
    private val _gasBudget = MutableStateFlow(GasBudgetSummary())
    /**
     * Null until scanEcmVvtPids stores the hex the ECM returned.
     */
    internal val _ecmVvtDebugHex = MutableStateFlow<String?>(null)
    val ecmVvtDebugHex: StateFlow<String?> = _ecmVvtDebugHex.asStateFlow()
    /**
     * Holds the path of the last file written by a backup or export, so a screen can show or share
     * it.
     */
    private val _lastReportPath = MutableStateFlow<String?>(null)
    val lastReportPath: StateFlow<String?> = _lastReportPath.asStateFlow()
    private val _logSeries = MutableStateFlow<LogSeries?>(null)
    val logSeries: StateFlow<LogSeries?> = _logSeries.asStateFlow()
    private val _dtcHistory = MutableStateFlow<List<DtcHistoryEntry>>(emptyList())
    val dtcHistory: StateFlow<List<DtcHistoryEntry>> = _dtcHistory.asStateFlow()
    /**
     * Scan results keyed by module. scanAllDtcs fills it in the order of scannedModules, and
     * scanModuleDtcs replaces a single entry.
     */
    internal val _dtcScanReport = MutableStateFlow<Map<EcuModule, DtcModuleScan>>(emptyMap())
    val dtcScanReport: StateFlow<Map<EcuModule, DtcModuleScan>> = _dtcScanReport.asStateFlow()
    /**
     * Null until at least two tune snapshots share a cell. It is rebuilt by recalcTuneComparison.
     */
    private val _gasTuneComparison = MutableStateFlow<GasTuneComparison?>(null)
    val gasTuneComparison: StateFlow<GasTuneComparison?> = _gasTuneComparison.asStateFlow()

    // ── Engine / CVT service ─────────────────────────────────────────────────────────────────
    internal val _disabledCylinders = MutableStateFlow<Set<Int>>(emptySet())
    val disabledCylinders: StateFlow<Set<Int>> = _disabledCylinders.asStateFlow()
    internal val _powerBalanceRpm = MutableStateFlow(0)
    val powerBalanceRpm: StateFlow<Int> = _powerBalanceRpm.asStateFlow()
    internal val _powerBalanceMinRpm = MutableStateFlow(0)
    val powerBalanceMinRpm: StateFlow<Int> = _powerBalanceMinRpm.asStateFlow()
    /**
     * Both vacuum sums stay null until captured, and resetVacuumTest sets them back to null.
     */
    private val _vacuumIdleSum = MutableStateFlow<Double?>(null)
    val vacuumIdleSum: StateFlow<Double?> = _vacuumIdleSum.asStateFlow()
    private val _vacuum2500Sum = MutableStateFlow<Double?>(null)
    val vacuum2500Sum: StateFlow<Double?> = _vacuum2500Sum.asStateFlow()
    private val _readinessStatus = MutableStateFlow<PetrolDiagnostics.ReadinessStatus?>(null)
    val readinessStatus: StateFlow<PetrolDiagnostics.ReadinessStatus?> = _readinessStatus.asStateFlow()
    internal val _autoPowerBalanceState = MutableStateFlow(AutoPowerBalanceUiState())
    val autoPowerBalanceState: StateFlow<AutoPowerBalanceUiState> = _autoPowerBalanceState.asStateFlow()
    private val _crankResult = MutableStateFlow<BatteryCrankAnalyzer.CrankResult?>(null)
    val crankResult: StateFlow<BatteryCrankAnalyzer.CrankResult?> = _crankResult.asStateFlow()
    private val _isRunningCrankTest = MutableStateFlow(false)
    val isRunningCrankTest: StateFlow<Boolean> = _isRunningCrankTest.asStateFlow()
    /**
     * Empty until idle air learning reports a result or an error.
     */
    internal val _ecuTrimStatus = MutableStateFlow("")
    val ecuTrimStatus: StateFlow<String> = _ecuTrimStatus.asStateFlow()
    /**
     * Refreshed on every sample in which the CVT responds.
     */
    private val _cvtThermalSnapshot = MutableStateFlow(CvtThermalPassport.Snapshot())
    val cvtThermalSnapshot: StateFlow<CvtThermalPassport.Snapshot> = _cvtThermalSnapshot.asStateFlow()
    private val _monthlyCvtStats = MutableStateFlow<List<CvtMonthlyStatsTracker.MonthlyRecord>>(emptyList())
    val monthlyCvtStats: StateFlow<List<CvtMonthlyStatsTracker.MonthlyRecord>> = _monthlyCvtStats.asStateFlow()
    private val _liveFuelMapBins = MutableStateFlow<List<LiveFuelMapAnalyzer.MapBinSummary>>(emptyList())
    val liveFuelMapBins: StateFlow<List<LiveFuelMapAnalyzer.MapBinSummary>> = _liveFuelMapBins.asStateFlow()

    // ── Body modules ─────────────────────────────────────────────────────────────────────────
    private val _bcmSnapshotA = MutableStateFlow<String?>(null)
    val bcmSnapshotA: StateFlow<String?> = _bcmSnapshotA.asStateFlow()
    private val _bcmBitDiffs = MutableStateFlow<List<BcmBitDiff.BitDiffEntry>>(emptyList())
    val bcmBitDiffs: StateFlow<List<BcmBitDiff.BitDiffEntry>> = _bcmBitDiffs.asStateFlow()
    private val _extraModuleProbes = MutableStateFlow<List<ExtraModuleProbe>>(emptyList())
    val extraModuleProbes: StateFlow<List<ExtraModuleProbe>> = _extraModuleProbes.asStateFlow()
    internal val _extraModuleDetail = MutableStateFlow<ExtraModuleDetail?>(null)
    val extraModuleDetail: StateFlow<ExtraModuleDetail?> = _extraModuleDetail.asStateFlow()
    private val _isScanningExtraModules = MutableStateFlow(false)
    val isScanningExtraModules: StateFlow<Boolean> = _isScanningExtraModules.asStateFlow()
    private val _busScanResult = MutableStateFlow<FullBusScanResult?>(null)
    val busScanResult: StateFlow<FullBusScanResult?> = _busScanResult.asStateFlow()
    private val _isScanningBus = MutableStateFlow(false)
    val isScanningBus: StateFlow<Boolean> = _isScanningBus.asStateFlow()
    /**
     * Null until selectLevelizerTarget is called. Every levelizer read, sweep, DTC clear and
     * initialization refuses to run without it.
     */
    private val _levelizerTarget = MutableStateFlow<LevelizerTargetConfig?>(null)
    val levelizerTarget: StateFlow<LevelizerTargetConfig?> = _levelizerTarget.asStateFlow()
    private val _levelizerSnapshot = MutableStateFlow<LevelizerSnapshot?>(null)
    val levelizerSnapshot: StateFlow<LevelizerSnapshot?> = _levelizerSnapshot.asStateFlow()
    private val _levelizerChannels = MutableStateFlow<List<LevelizerAnalyzer.ChannelReading>>(emptyList())
    val levelizerChannels: StateFlow<List<LevelizerAnalyzer.ChannelReading>> = _levelizerChannels.asStateFlow()
    /**
     * The frame the levelizer channels are compared against. It is cleared whenever a new target
     * is selected.
     */
    private val _levelizerBaselineBytes = MutableStateFlow<ByteArray?>(null)
    val levelizerBaselineBytes: StateFlow<ByteArray?> = _levelizerBaselineBytes.asStateFlow()
    private val _isPollingLevelizer = MutableStateFlow(false)
    val isPollingLevelizer: StateFlow<Boolean> = _isPollingLevelizer.asStateFlow()
    private val _isInitializingLevelizer = MutableStateFlow(false)
    val isInitializingLevelizer: StateFlow<Boolean> = _isInitializingLevelizer.asStateFlow()
    private val _levelizerInitResult = MutableStateFlow<String?>(null)
    val levelizerInitResult: StateFlow<String?> = _levelizerInitResult.asStateFlow()

    // ── Analysis, licence, services ──────────────────────────────────────────────────────────
    private val _healthHistory = MutableStateFlow<List<HealthCheckEngine.HealthCheckRecord>>(emptyList())
    val healthHistory: StateFlow<List<HealthCheckEngine.HealthCheckRecord>> = _healthHistory.asStateFlow()
    private val _latestHealthCheck = MutableStateFlow<HealthCheckEngine.HealthCheckRecord?>(null)
    val latestHealthCheck: StateFlow<HealthCheckEngine.HealthCheckRecord?> = _latestHealthCheck.asStateFlow()
    private val _isRunningHealthCheck = MutableStateFlow(false)
    val isRunningHealthCheck: StateFlow<Boolean> = _isRunningHealthCheck.asStateFlow()
    private val _userBaselines = MutableStateFlow<List<ReferenceStandards.UserBaseline>>(emptyList())
    val userBaselines: StateFlow<List<ReferenceStandards.UserBaseline>> = _userBaselines.asStateFlow()
    /**
     * Evaluated once when the view model is built. After that it changes only through refresh or
     * activation.
     */
    private val _licenseStatus = MutableStateFlow(licenseManager.evaluate())
    val licenseStatus: StateFlow<LicenseCodec.LicenseStatus> = _licenseStatus.asStateFlow()
    private val _isActivatingOnline = MutableStateFlow(false)
    val isActivatingOnline: StateFlow<Boolean> = _isActivatingOnline.asStateFlow()
    internal val _backgroundModeEnabled = MutableStateFlow(false)
    val backgroundModeEnabled: StateFlow<Boolean> = _backgroundModeEnabled.asStateFlow()

    // ── Session state used by the tear-down in disconnectInternalStep ────────────────────────
    internal var pollingJob: Job? = null
    internal var reconnectJob: Job? = null
    internal var tuneJob: Job? = null
    internal var autoBalanceJob: Job? = null
    /**
     * Lets connectNow, when called from the retry loop, tell disconnectInternalStep to leave
     * auto-reconnect running, so the loop that is calling it is not cancelled.
     */
    internal var autoReconnectInProgress: Boolean = false
    /**
     * recordTuneSample collects only in PETROL_BASELINE and GAS_MEASURE. IDLE and DONE ignore
     * samples.
     */
    internal var tunePhase: GasTunePhase = GasTunePhase.IDLE
    /**
     * Per-cylinder misfire counts from the previous sample. An empty list makes the next sample
     * book no new misfires.
     */
    internal var lastMisfireCounts: List<Int> = emptyList()
    internal var lastGasSampleMs: Long = 0L
    internal var transport: ElmTransport? = null
    internal var protocol: NissanConsultProtocol? = null
    /**
     * Running maxima of the CVT pressures seen so far. updateCvt copies them into each CvtData it
     * publishes.
     */
    internal var peakPriPress: Double = 0.0
    internal var peakSecPress: Double = 0.0
    /**
     * First deterioration counter read while the CVT was responding. The published delta is
     * counted from this value.
     */
    internal var initialDetCounter: Int? = null
    internal var prevCvtSpeedKmh: Int = 0
    internal var prevCvtSpeedMs: Long = 0L
    internal var powerBalanceDialogOpen: Boolean = false
    /**
     * Incremented only on DASHBOARD polls, so misfires are read on every fifth dashboard cycle.
     */
    internal var dashboardMisfireTick: Int = 0
    internal var lpgMisfireTick: Int = 0
    /**
     * Last CSV error put on screen. It keeps the same failure from being shown again on every
     * sample.
     */
    internal var lastCsvErrorReported: String? = null
    /**
     * Read by the polling loop at the start of each cycle, so setFocus takes effect on the next
     * poll.
     */
    private var pollingFocus: PollingFocus = PollingFocus.NONE
    private var overlayRequested = false
    private var appInBackground = false
    private var accelStartMs = 0L
    /**
     * Set once a standstill sample is seen after arming. A timed run may start only after that.
     */
    private var accelSawStandstill = false
    private var levelizerPollJob: Job? = null
    /**
     * Last 120 values of each sensor id, used to build the sparkline history in each SensorItem.
     */
    private val sensorHistory = HashMap<String, ArrayDeque<Float>>()
    /**
     * LTFT samples for each rpm/load cell key, gathered during the petrol and gas phases of the
     * LPG tune.
     */
    private val tunePetrol = HashMap<Int, MutableList<Double>>()
    private val tuneGas = HashMap<Int, MutableList<Double>>()
    /**
     * Smoothed bank-1 LTFT used for automatic fuel-mode detection. It stays null until the first
     * LTFT reading.
     */
    private var ewmaLtft: Double? = null
    /**
     * Here 0 means the gas trim is not over the lean threshold. Otherwise it holds the time the
     * current lean stretch began.
     */
    private var leanSinceMs = 0L

    /**
     * Kotlin's typed combine takes at most five flows, so the 25 sources are merged in five groups
     * and then merged again. All 25 are StateFlows and each holds a value from the start, so the
     * merged state appears almost at once. Until then the Eagerly started stateIn shows
     * DiagUiState(). Each change to any source rebuilds the whole DiagUiState.
     */
    val uiState: StateFlow<DiagUiState> = combineUiState(
        combine(_connectionStatus, _ecuConnected, _isDemoMode, _obdProtocolText, _batteryVoltage, ::combineUiConnection),
        combine(_sensors, _cvtData, _misfireData, _absData, _srsData, ::combineUiLiveModules),
        combine(_bcmData, _allDtcs, _isDtcScanning, _freezeFrame, _ecuIdInfo, ::combineUiBodyDtcs),
        combineUiService(_terminalLines, _accelState, _isRecordingCsv, _csvSampleCount, _logSessions),
        combineUiGas(_tripState, _gasRuntime, _gasTune, _gasBudget, _baseline),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, DiagUiState())

    /**
     * Loads settings and history when the view model is built, before any screen action runs.
     */
    init {
        viewModelScope.launch {
            settingsRepository.stateFlow
                .catch { e -> SettingsLoadErrorHandler(this@DiagnosticViewModel)(this, e) }
                // Loaded once: later emissions only echo this model's own saves and, arriving late,
                // would put back a value the user has changed since.
                .take(1)
                .collect(SettingsCollector(this@DiagnosticViewModel))
        }
        // The history files are read on the IO dispatcher. Writing StateFlow values from that
        // thread is allowed, and collectors receive them on their own dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            val dir = logsDirectory()
            _monthlyCvtStats.value = monthlyStats.load(dir)
            _healthHistory.value = HealthCheckEngine.loadHistory(dir)
            _userBaselines.value = ReferenceStandards.loadBaselines(dir)
            _dtcHistory.value = LogSeriesLoader.loadDtcHistory(dir)
            _logSessions.value = csvLogger.listSessions()
        }
    }

    /**
     * Calls mkdirs on every use, so callers can write into the directory without checking that it
     * exists.
     */
    fun logsDirectory(): File = File(getApplication<Application>().getExternalFilesDir(null), "logs").apply { mkdirs() }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    internal fun nowTime(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    fun consumeAutoStart() { _autoStartConsumed.value = true }

    fun showStatusMessage(message: String) { _statusMessage.value = message }

    fun clearStatusMessage() { _statusMessage.value = null }

    // ── Licence ──────────────────────────────────────────────────────────────────────────────

    fun refreshLicenseStatus() { _licenseStatus.value = licenseManager.evaluate() }

    /**
     * Runs synchronously on the caller's thread. On failure the exception message replaces the
     * status message.
     */
    fun activateLicenseKey(key: String) {
        licenseManager.activate(key).fold(
            onSuccess = { status ->
                _licenseStatus.value = status
                _statusMessage.value = "Лицензия активирована"
            },
            onFailure = { e -> _statusMessage.value = e.message }
        )
    }

    /**
     * The busy flag blocks a second request while one is in flight. A blank apiUrl selects the
     * one-argument overload, which uses the manager's own endpoint.
     */
    fun activateOnlineSerial(serial: String, apiUrl: String = "") {
        if (_isActivatingOnline.value) return
        _isActivatingOnline.value = true
        viewModelScope.launch {
            val result = if (apiUrl.isBlank()) licenseManager.activateOnline(serial) else licenseManager.activateOnline(serial, apiUrl)
            result.fold(
                onSuccess = { status ->
                    _licenseStatus.value = status
                    _statusMessage.value = "Лицензия активирована"
                },
                onFailure = { e -> _statusMessage.value = e.message }
            )
            // Cleared after either outcome, so the activate button works again.
            _isActivatingOnline.value = false
        }
    }

    // ── Settings ─────────────────────────────────────────────────────────────────────────────

    fun updateAdapterConfig(config: AdapterConfig) {
        // Memory is updated first, so the UI changes at once, and the save runs in the background.
        // Settings are collected only once at start, so this save is never read back into the
        // flow.
        _adapterConfig.value = config
        viewModelScope.launch { settingsRepository.saveAdapterConfig(config) }
    }

    fun selectVehicleProfile(profile: VehicleProfile) {
        _vehicleProfile.value = profile
        viewModelScope.launch { settingsRepository.saveVehicleProfile(profile) }
    }

    /**
     * Goes through selectVehicleProfile, so the changed addresses are saved along with the rest of
     * the profile.
     */
    fun updateCanAddresses(addresses: CanModuleAddresses) = selectVehicleProfile(_vehicleProfile.value.copy(addresses = addresses))

    fun updateAppSettings(settings: AppSettings) {
        _appSettings.value = settings
        viewModelScope.launch { settingsRepository.saveAppSettings(settings) }
    }

    /**
     * Each of these helpers copies the current settings and changes one field, so all other
     * settings keep their values.
     */
    fun setAppLanguage(language: AppLanguage) = updateAppSettings(_appSettings.value.copy(language = language))

    fun setSpeedSource(source: SpeedSource) = updateAppSettings(_appSettings.value.copy(speedSource = source))

    fun toggleVoiceAlerts(enabled: Boolean) = updateAppSettings(_appSettings.value.copy(voiceAlertsEnabled = enabled))

    fun refreshPairedDevices() {
        // A null result from the scanner becomes an empty list.
        _pairedDevices.value = BluetoothDeviceScanner.queryDevices(getApplication()).orEmpty()
    }

    /**
     * Captures everything a backup holds: adapter, profile, app settings and the optional
     * baseline.
     */
    private fun currentState() = PersistedState(_adapterConfig.value, _vehicleProfile.value, _appSettings.value, _baseline.value)

    fun exportBackup() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { settingsRepository.exportBackupJson(currentState()) }.fold(
                onSuccess = { f -> _lastReportPath.value = f.absolutePath; _statusMessage.value = "Резервная копия сохранена: ${f.absolutePath}" },
                onFailure = { e -> _statusMessage.value = "Не удалось сохранить копию: ${e.message}" }
            )
        }
    }

    /**
     * Each restored part goes through its normal setter, so it is also saved. A backup without a
     * baseline leaves the current baseline as it is.
     */
    fun importBackup() {
        viewModelScope.launch {
            settingsRepository.importBackupJson().fold(
                onSuccess = { s ->
                    updateAdapterConfig(s.adapterConfig)
                    selectVehicleProfile(s.vehicleProfile)
                    updateAppSettings(s.appSettings)
                    s.baseline?.let { b -> _baseline.value = b; settingsRepository.saveBaseline(b) }
                    _statusMessage.value = "Настройки восстановлены из резервной копии"
                },
                onFailure = { e -> _statusMessage.value = "Не удалось восстановить копию: ${e.message}" }
            )
        }
    }

    // ── Connection life cycle ────────────────────────────────────────────────────────────────

    /** Connects to the adapter chosen in the settings, or to the built-in simulator when [isDemo]. */
    fun connect(isDemo: Boolean = false) {
        // Starts the connection and ignores the Boolean result. Only the reconnect loop uses that
        // result.
        viewModelScope.launch { connectNow(isDemo) }
    }

    /**
     * Returns true when initialization succeeds. Any live transport is torn down first. The
     * transport type comes from the settings, or from the simulator when isDemo is set or the type
     * is DEMO_SIMULATOR. Every connection type not listed falls to the final branch, which uses
     * the USB serial transport with its flag set to true. The status moves from CONNECTING to
     * INITIALIZING to CONNECTED, or to ERROR.
     */
    private suspend fun connectNow(isDemo: Boolean): Boolean {
        if (transport != null) disconnectInternalStep(cancelPolling = true, cancelAutoReconnect = !autoReconnectInProgress)
        val config = _adapterConfig.value
        val t: ElmTransport = if (isDemo || config.connectionType == ConnectionType.DEMO_SIMULATOR) DemoSimulatorTransport() else when (config.connectionType) {
            ConnectionType.BLUETOOTH_CLASSIC -> BluetoothClassicTransport(getApplication(), config.btDeviceAddress, config.btDeviceName)
            ConnectionType.BLUETOOTH_LE -> BluetoothLeTransport(getApplication(), config.btDeviceAddress, config.btDeviceName)
            ConnectionType.WIFI -> WifiElmTransport(config.wifiHost, config.wifiPort)
            ConnectionType.USB_OTG -> UsbSerialElmTransport(getApplication(), false, config.usbBaudRate)
            else -> UsbSerialElmTransport(getApplication(), true, config.usbBaudRate)
        }
        _connectionStatus.value = ConnectionStatus.CONNECTING
        return try {
            t.connect()
            // Assigned only after connect succeeds. If connect throws, the old state stays null
            // and the catch block cleans up the new transport.
            transport = t
            _isDemoMode.value = t is DemoSimulatorTransport
            _connectionStatus.value = ConnectionStatus.INITIALIZING
            val proto = NissanConsultProtocol(t)
            protocol = proto
            // Initializes with the current profile, which supplies the module addresses the
            // protocol talks to.
            val init = proto.initialize(_vehicleProfile.value)
            _elmVersionText.value = init.elmVersion
            _obdProtocolText.value = init.protocolDescription
            _ecuConnected.value = init.ecuConnected
            // A voltage is recorded only when initialization reports one.
            init.batteryVoltage?.let { recordVoltage(it) }
            _connectionStatus.value = ConnectionStatus.CONNECTED
            _autoStartConsumed.value = true
            // Polling starts only after the protocol is set, because the loop ends as soon as
            // protocol is null.
            startPolling()
            if (_backgroundModeEnabled.value) updateHud(force = true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Disconnect failures are swallowed, so the original connect error is the one
            // reported.
            runCatching { t.disconnect() }
            transport = null
            protocol = null
            _isDemoMode.value = false
            _connectionStatus.value = ConnectionStatus.ERROR
            _statusMessage.value = "Ошибка подключения (${t.name}): ${e.message}"
            false
        }
    }

    /**
     * Cancels both polling and auto-reconnect, then clears the widget.
     */
    fun disconnect() {
        viewModelScope.launch {
            disconnectInternalStep(cancelPolling = true, cancelAutoReconnect = true)
            // Blank values show the widget's placeholder while nothing is connected.
            WidgetPublisher.publish(getApplication(), ConnectionStatus.DISCONNECTED.displayName, "", "", "", "", "", force = true)
        }
    }

    /**
     * Does nothing when there is no protocol or no cylinder is cut out. The fully qualified name
     * sends the call to the package-level function of the same name, not back into this member. A
     * failure only sets a status message.
     */
    internal suspend fun restoreCylindersBestEffort(reason: String) {
        val proto = protocol ?: return
        if (_disabledCylinders.value.isEmpty()) return
        com.velmevex.consultdiag.viewmodel.restoreCylindersBestEffort(proto, _vehicleProfile.value).onFailure { e ->
            _statusMessage.value = "Цилиндры не восстановлены ($reason): ${e.message}"
        }
    }

    /** A dropped link: keep the screens, try the same adapter again while auto-reconnect is on. */
    private suspend fun onLinkLost(e: Exception) {
        val demo = _isDemoMode.value
        disconnectInternalStep(cancelPolling = false, cancelAutoReconnect = false)
        _statusMessage.value = "Связь с адаптером потеряна: ${e.message}"
        // Demo sessions and settings with auto-reconnect off stop here, after the disconnect.
        if (demo || !_adapterConfig.value.autoReconnect) return
        autoReconnectInProgress = true
        _isReconnecting.value = true
        // Makes up to 10 attempts. Each waits 3 s first, so a link that never returns gives up
        // after about 30 s plus the time the connects take. A successful connectNow starts polling
        // again itself.
        reconnectJob = viewModelScope.launch {
            var attempt = 0
            while (isActive && attempt < 10) {
                attempt++
                delay(3_000L)
                if (connectNow(false)) break
            }
            // These lines run when the loop ends by success or by running out of attempts.
            autoReconnectInProgress = false
            _isReconnecting.value = false
            reconnectJob = null
        }
    }

    /**
     * With the app in front, updateHud runs only when forced.
     */
    fun onAppForegrounded() {
        appInBackground = false
    }

    fun onAppBackgrounded() {
        appInBackground = true
        // Pushes one snapshot at once, so the HUD shows fresh data as soon as the app leaves the
        // screen.
        if (_backgroundModeEnabled.value && _connectionStatus.value == ConnectionStatus.CONNECTED) updateHud(force = true)
    }

    /**
     * When enabled, the HUD is pushed at once. updateHud still does nothing unless the link is
     * CONNECTED. When disabled, the HUD service is stopped.
     */
    fun setBackgroundMode(enabled: Boolean, overlay: Boolean) {
        _backgroundModeEnabled.value = enabled
        overlayRequested = overlay
        if (enabled) updateHud(force = true) else DiagHudService.stop(getApplication())
    }

    /**
     * Runs only with background mode on and the link connected. Without force it also needs the
     * app in the background, so the per-sample call in afterSample updates the HUD only while the
     * app is hidden. For example, a fluid temperature of 87.4 shows as 87 °C and an LTFT total of
     * 3.24 shows as +3.2 %.
     */
    private fun updateHud(force: Boolean = false) {
        if (!_backgroundModeEnabled.value || _connectionStatus.value != ConnectionStatus.CONNECTED) return
        if (!force && !appInBackground) return
        val cvt = _cvtData.value
        val runtime = _gasRuntime.value
        val speed = currentSpeedKmh()
        DiagHudService.update(
            getApplication(),
            HudSnapshot(
                cvtTempText = cvt.fluidTempC?.let { String.format(Locale.US, "%.0f °C", it) } ?: "—",
                priPressText = String.format(Locale.US, "%.2f МПа", cvt.primaryPressureMpa),
                trimText = ltftTotal()?.let { String.format(Locale.US, "%+.1f %%", it) } ?: "—",
                gasText = runtime.mode.shortRu,
                speedText = "$speed км/ч",
                leanWarning = runtime.leanOnGas,
                isRecording = _isRecordingCsv.value,
                updatedAtMs = System.currentTimeMillis()
            ),
            overlayRequested
        )
    }

    /**
     * Prefers the speed sensor and falls back to the CVT speed. uiState's speedKmh falls back to 0
     * instead.
     */
    private fun currentSpeedKmh(): Int = sensorValue("speed")?.toInt() ?: _cvtData.value.vehicleSpeedKmh

    // ── Polling ──────────────────────────────────────────────────────────────────────────────

    fun setFocus(focus: PollingFocus) { pollingFocus = focus }

    /**
     * Cancels any previous loop, so there is never more than one. The failure counter counts
     * consecutive failures and resets after each good poll. The link is treated as lost when the
     * transport reports it is not connected, or on the fifth failure in a row. The interval never
     * drops below 100 ms, so a setting of 50 ms still waits 100 ms.
     */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            var failures = 0
            while (isActive) {
                val proto = protocol ?: break
                try {
                    pollOnce(proto, pollingFocus)
                    failures = 0
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures++
                    if (transport?.isConnected() != true || failures >= 5) {
                        onLinkLost(e)
                        break
                    }
                }
                // The interval is read on every cycle, so a settings change takes effect without
                // restarting polling.
                delay(_appSettings.value.pollingIntervalMs.coerceAtLeast(100L))
            }
        }
    }

    /**
     * Sensors are read first, because updateTripAndGas, updateAcceleration and afterSample all
     * take their values from _sensors. BCM, ABS and SRS focus skip the sensor read, so those
     * screens poll only their own module while the sensor list keeps its last values.
     */
    private suspend fun pollOnce(proto: NissanConsultProtocol, focus: PollingFocus) {
        val profile = _vehicleProfile.value
        val now = System.currentTimeMillis()
        val settings = _appSettings.value
        if (focus != PollingFocus.BCM && focus != PollingFocus.ABS && focus != PollingFocus.SRS) {
            updateSensors(proto.readSensors(profile, focus), now)
        }
        // ABS and BCM live reads copy back the DTCs, LID lists, UDS values and last action status
        // that the on-demand scans filled in. SRS keeps its DTCs. Without this, each poll would
        // wipe those results.
        when (focus) {
            PollingFocus.CVT, PollingFocus.DASHBOARD, PollingFocus.ALL_SENSORS -> updateCvt(proto.readCvtData(profile, settings.speedSource), now)
            // Live reads keep what the on-demand scans found (DTCs, LIDs, last action).
            PollingFocus.ABS -> _absData.value = proto.readAbsData(profile).let { n -> _absData.value.let { o ->
                n.copy(dtcs = o.dtcs, udsSteeringRaw = o.udsSteeringRaw, udsPressureRaw = o.udsPressureRaw,
                    udsSupplyV = o.udsSupplyV, udsExtraDids = o.udsExtraDids, lidScanStatus = o.lidScanStatus) } }
            PollingFocus.SRS -> _srsData.value = proto.readSrsData(profile).copy(dtcs = _srsData.value.dtcs)
            PollingFocus.BCM -> _bcmData.value = proto.readBcmData(profile).let { n -> _bcmData.value.let { o ->
                n.copy(dtcs = o.dtcs, lastActionStatus = o.lastActionStatus, supported21Lids = o.supported21Lids,
                    supported30Lids = o.supported30Lids, supported3BLids = o.supported3BLids) } }
            else -> Unit
        }
        // The post-increment runs only when focus is DASHBOARD, because && short-circuits. Ticks
        // 0, 5, 10 and so on read misfires. MISFIRES and LPG read them every cycle.
        if (focus == PollingFocus.MISFIRES || focus == PollingFocus.LPG ||
            (focus == PollingFocus.DASHBOARD && dashboardMisfireTick++ % 5 == 0)) {
            _misfireData.value = proto.readMisfireData(profile)
        }
        if (focus == PollingFocus.ACCELERATION) updateAcceleration(now)
        updateTripAndGas(now)
        afterSample(now)
    }

    /**
     * Returns null when the sensor is missing or has no value in the last read.
     */
    private fun sensorValue(id: String): Double? = _sensors.value.firstOrNull { it.id == id }?.value

    /**
     * Averages the two banks' LTFT and adds bank-1 STFT. With b1 = 4, b2 = 2 and stft = 1 the
     * result is 4. With no bank 2 and no STFT it is just b1. It returns null without bank-1 LTFT.
     */
    private fun ltftTotal(): Double? {
        val b1 = sensorValue("ltft_b1") ?: return null
        val b2 = sensorValue("ltft_b2")
        val s1 = sensorValue("stft_b1") ?: 0.0
        return if (b2 != null) (b1 + b2) / 2.0 + s1 else b1 + s1
    }

    /**
     * An empty read keeps the previous list. A sensor with a null value keeps its old history and
     * adds nothing. Otherwise the value is appended and the oldest is dropped beyond 120. toList
     * hands each SensorItem its own copy, not the deque that keeps changing.
     */
    private fun updateSensors(fresh: List<SensorItem>, now: Long) {
        if (fresh.isEmpty()) return
        _sensors.value = fresh.map { s ->
            val v = s.value ?: return@map s.copy(history = sensorHistory[s.id]?.toList().orEmpty())
            val h = sensorHistory.getOrPut(s.id) { ArrayDeque() }
            h.addLast(v.toFloat())
            while (h.size > 120) h.removeFirst()
            s.copy(history = h.toList())
        }
        // The adapter's voltage sensor keeps the battery min, max and current values up to date
        // between initializations.
        sensorValue("elm_voltage")?.let { recordVoltage(it) }
    }

    /**
     * Values of zero or below are ignored. For example, a first reading of 12.4 sets min and max
     * to 12.4, and a later 11.9 lowers the min to 11.9 and leaves the max at 12.4.
     */
    private fun recordVoltage(v: Double) {
        if (v <= 0.0) return
        _batteryVoltage.value = v
        _batteryMinV.value = if (_batteryMinV.value <= 0.0) v else minOf(_batteryMinV.value, v)
        _batteryMaxV.value = maxOf(_batteryMaxV.value, v)
    }

    /**
     * The delta counts from the first counter read while the CVT responded. With a start of 120
     * and a reading of 123 it is 3. A counter that drops below the start gives 0. Before the first
     * responding sample the delta is also 0. Samples without a CVT response are still published,
     * but are not passed to the thermal passport, the monthly stats or the voice alerts.
     */
    private fun updateCvt(data: CvtData, now: Long) {
        peakPriPress = maxOf(peakPriPress, data.primaryPressureMpa)
        peakSecPress = maxOf(peakSecPress, data.secondaryPressureMpa)
        if (initialDetCounter == null && data.isResponding) initialDetCounter = data.deteriorationCounter
        val delta = (data.deteriorationCounter - (initialDetCounter ?: data.deteriorationCounter)).coerceAtLeast(0)
        val cvt = data.copy(deteriorationDelta = delta, peakPrimaryPressureMpa = peakPriPress, peakSecondaryPressureMpa = peakSecPress)
        _cvtData.value = cvt
        if (!cvt.isResponding) return
        thermalPassport.record(now, cvt.fluidTempC, cvt.secondaryPressureMpa, cvt.engineRpm)
        _cvtThermalSnapshot.value = thermalPassport.snapshot()
        monthlyStats.recordCvtSample(
            now, cvt.fluidTempC, cvt.primaryPressureMpa, cvt.secondaryPressureMpa, cvt.engineRpm,
            cvt.vehicleSpeedKmh.toDouble(), cvt.gearRatio, cvt.stepperMotorStep, cvt.targetStepperStep,
            cvt.deteriorationCounter, cvt.dtcCount
        )
        _monthlyCvtStats.value = monthlyStats.snapshot()
        val s = _appSettings.value
        voiceNotifier.onCvtUpdate(cvt, s.voiceAlertsEnabled, s.voiceThermalWarnC, s.voiceThermalDangerC, s.voiceEctWarnC, s.voiceEctDangerC)
        prevCvtSpeedKmh = cvt.vehicleSpeedKmh
        prevCvtSpeedMs = now
    }

    /**
     * Nothing is updated in a sample without a MAF reading, because fuel use is derived from it.
     * The smoothing weights the new LTFT at 0.1: a previous 2.0 and a reading of 6.0 give 2.4. A
     * manual override wins over detection. Without smoothed data, the current mode stays.
     */
    private fun updateTripAndGas(now: Long) {
        val maf = sensorValue("maf") ?: return
        val settings = _appSettings.value
        val profile = _vehicleProfile.value
        val ltft = ltftTotal()
        val runtime = _gasRuntime.value
        // The fuel mode follows the long-term trim drift away from the petrol baseline unless the
        // driver fixed it by hand.
        val ltftB1 = sensorValue("ltft_b1")
        if (ltftB1 != null) ewmaLtft = ewmaLtft?.let { it * 0.9 + ltftB1 * 0.1 } ?: ltftB1
        val mode = runtime.manualOverride
            ?: ewmaLtft?.let { GasMath.nextFuelMode(runtime.mode, it, _baseline.value?.ltftB1) }
            ?: runtime.mode
        val before = tripTracker.current()
        val trip = tripTracker.update(
            mafGs = maf, speedKmh = currentSpeedKmh(), tankLiters = profile.tankLiters,
            fuelCorrectionPercent = settings.fuelCorrectionPercent, nowMs = now,
            fuelLevelPercent = sensorValue("fuel_level"),
            fuelMode = if (mode == FuelMode.UNKNOWN) FuelMode.PETROL else mode,
            lambda = sensorValue("lambda_b1s1") ?: 1.0,
        )
        _tripState.value = trip
        // Both deltas are clamped at zero, so a tracker reset between samples never subtracts
        // distance or fuel.
        val dKm = (trip.distanceKm - before.distanceKm).coerceAtLeast(0.0)
        val dFuel = (trip.usedFuelL - before.usedFuelL).coerceAtLeast(0.0)
        monthlyStats.recordTripDelta(now, dKm, dFuel, mode)
        // The lean alert rises only once the trim has stayed over the threshold for the set time.
        val overThreshold = GasMath.isLeanOnGas(mode, ltft, settings.gasLeanThresholdPct)
        // The lean flag needs the trim over the threshold for the whole duration. With 10 s set
        // and the first lean sample at 1000 ms, it rises on the first sample at or after 11000 ms.
        // Any sample under the threshold restarts the wait.
        if (!overThreshold) leanSinceMs = 0L else if (leanSinceMs == 0L) leanSinceMs = now
        val lean = overThreshold && now - leanSinceMs >= settings.gasLeanDurationSec * 1000L
        val gasKm = runtime.gasKm + if (mode == FuelMode.GAS) dKm else 0.0
        val petrolKm = runtime.petrolKm + if (mode != FuelMode.GAS) dKm else 0.0
        val gasUsedL = runtime.gasUsedL + if (mode == FuelMode.GAS) dFuel else 0.0
        val petrolUsedL = runtime.petrolUsedL + if (mode != FuelMode.GAS) dFuel else 0.0
        // An average is computed only after 0.05 km on that fuel, to avoid dividing by a tiny
        // distance. For example, 0.5 L over 5 km gives 10 L/100 km.
        val avgGas = if (gasKm >= 0.05) gasUsedL / gasKm * 100.0 else 0.0
        val avgPetrol = if (petrolKm >= 0.05) petrolUsedL / petrolKm * 100.0 else 0.0
        val costGas = GasMath.costPerKm(avgGas, settings.gasPrices.gasPerLiter)
        val costPetrol = GasMath.costPerKm(avgPetrol, settings.gasPrices.petrolPerLiter)
        // Filter and total gas mileage grow only on gas and only when distance was covered.
        val maintenance = if (mode == FuelMode.GAS && dKm > 0.0) settings.gasMaintenance.copy(
            kmSinceFilter = settings.gasMaintenance.kmSinceFilter + dKm,
            kmOnGasTotal = settings.gasMaintenance.kmOnGasTotal + dKm
        ) else settings.gasMaintenance
        // Held in memory each sample with the app odometer; persistTripTotals and onCleared store them with the trip totals.
        if (maintenance != settings.gasMaintenance || dKm > 0.0) _appSettings.value = settings.copy(gasMaintenance = maintenance, odometerKm = settings.odometerKm + dKm)
        // New misfires since the last sample are booked to the fuel in use, per cylinder.
        val counts = _misfireData.value.currentCounts
        // New misfires are the rise from the previous sample per cylinder. Previous [2, 0, 1] and
        // now [3, 0, 1] give [1, 0, 0]. A cylinder with no previous count, as after
        // resetMisfireSession, and a counter that dropped both give 0.
        val added = counts.mapIndexed { i, c -> (c - (lastMisfireCounts.getOrNull(i) ?: c)).coerceAtLeast(0) }
        lastMisfireCounts = counts
        // Adds the new misfires to a fuel's stored list, treating missing entries in a shorter
        // stored list as 0.
        val booked = { old: List<Int> -> counts.indices.map { i -> (old.getOrNull(i) ?: 0) + added[i] } }
        _gasRuntime.value = runtime.copy(
            mode = mode, autoDetected = runtime.manualOverride == null, instantGasLPer100 = if (mode == FuelMode.GAS) trip.instantLPer100 else 0.0,
            gasKm = gasKm, petrolKm = petrolKm, maintenance = maintenance, leanOnGas = lean,
            avgGasLPer100 = avgGas, avgPetrolLPer100 = avgPetrol, gasUsedL = gasUsedL, petrolUsedL = petrolUsedL,
            costGasPerKm = costGas,
            costPetrolPerKm = costPetrol,
            economyPer100Km = if (costGas > 0.0 && costPetrol > 0.0) (costPetrol - costGas) * 100.0 else 0.0,
            gasMisfires = if (mode == FuelMode.GAS && added.any { it > 0 }) booked(runtime.gasMisfires) else runtime.gasMisfires,
            petrolMisfires = if (mode != FuelMode.GAS && added.any { it > 0 }) booked(runtime.petrolMisfires) else runtime.petrolMisfires,
        )
        // Gas lean and misfire voice alerts are checked only while running on gas.
        if (mode == FuelMode.GAS) voiceNotifier.onGasUpdate(lean, _misfireData.value.totalCurrent, settings.voiceAlertsEnabled)
        liveFuelMap.record(sensorValue("map_bar"), sensorValue("inj_b1"), GasLiveBridge.reading.value?.injectorMs, mode, sensorValue("stft_b1"))
        _liveFuelMapBins.value = liveFuelMap.snapshot()
        // Runs last, so the tune sample uses the mode chosen in this same call.
        recordTuneSample(mode, ltft)
    }

    /**
     * The rules see every sensor id with a value, plus a misfires entry for the total misfire
     * count. Every alert sets the status message, so when several fire together the last one stays
     * on screen.
     */
    private fun afterSample(now: Long) {
        val values = _sensors.value.mapNotNull { s -> s.value?.let { s.id to it } }.toMap() +
            ("misfires" to _misfireData.value.totalCurrent.toDouble())
        val settings = _appSettings.value
        // When the stored rules decode to an empty list, the built-in defaults apply.
        val rules = AlertRuleCodec.decode(settings.alertRulesJson).ifEmpty { AlertRuleCodec.defaultRules }
        alertRulesEngine.evaluate(rules, values, now).forEach { alert ->
            _statusMessage.value = alert.messageRu
            if (alert.rule.speak && settings.voiceAlertsEnabled) voiceNotifier.announceText(alert.messageRu)
        }
        // The trigger engine is told whether recording is already on. The message appears only if
        // startCsvRecording really started a recording.
        if (settings.triggerLogEnabled) {
            triggerLogEngine.check(TriggerConditions.presets, values, _isRecordingCsv.value, now)?.let { c ->
                startCsvRecording()
                if (_isRecordingCsv.value) _statusMessage.value = "Запись запущена по событию: ${c.titleRu}"
            }
        }
        // The engine counts as running above 300 rpm, and a missing rpm counts as stopped.
        voiceNotifier.onBatteryUpdate(_batteryVoltage.value, (sensorValue("rpm") ?: 0.0) > 300.0, settings.voiceAlertsEnabled)
        if (_isRecordingCsv.value) {
            if (csvLogger.appendSample(_sensors.value, _cvtData.value, _misfireData.value, _batteryVoltage.value,
                    _gasRuntime.value.mode.name, GasLiveBridge.reading.value)) {
                _csvSampleCount.value = _csvSampleCount.value + 1
            } else {
                // A failed append shows the logger's error only when it differs from the one
                // already shown.
                val err = csvLogger.getLastError()
                if (err != null && err != lastCsvErrorReported) { lastCsvErrorReported = err; _statusMessage.value = err }
            }
        }
        val cvt = _cvtData.value
        WidgetPublisher.publish(
            getApplication(),
            status = _connectionStatus.value.displayName,
            cvtTemp = cvt.fluidTempC?.let { String.format(Locale.US, "%.0f °C", it) } ?: "",
            rpm = sensorValue("rpm")?.let { String.format(Locale.US, "%.0f", it) } ?: "",
            speed = currentSpeedKmh().toString(),
            fuel = _gasRuntime.value.mode.shortRu,
            dtc = _allDtcs.value.size.toString(),
        )
        // The call is not forced, so the HUD follows each sample only while the app is in the
        // background.
        updateHud()
    }

    // ── Acceleration timer ───────────────────────────────────────────────────────────────────

    fun armAcceleration() {
        accelSawStandstill = false
        _accelState.value = _accelState.value.copy(isArmed = true, isRunning = false, time0To60Sec = null, time0To100Sec = null, elapsedLiveSec = 0.0)
    }

    fun resetAcceleration() { _accelState.value = AccelerationState() }

    /**
     * Runs only while the focus is ACCELERATION, so times have the resolution of the polling
     * interval. For example: armed, speed 0 at 0 ms, 3 km/h at 10000 ms starts the run, 60 km/h at
     * 14200 ms gives 4.2 s, and 100 km/h at 19800 ms gives 9.8 s and ends the run. The best time
     * stays the lowest result so far.
     */
    private fun updateAcceleration(now: Long) {
        val speed = currentSpeedKmh()
        var st = _accelState.value.copy(currentSpeedKmh = speed)
        // The run starts when the car moves off: a sample at standstill must come after arming.
        if (st.isArmed && speed <= 0) accelSawStandstill = true
        if (st.isArmed && !st.isRunning && accelSawStandstill && speed > 0) {
            accelStartMs = now
            st = st.copy(isRunning = true, isArmed = false)
        }
        if (st.isRunning) {
            val sec = (now - accelStartMs) / 1000.0
            st = st.copy(elapsedLiveSec = sec)
            if (speed >= 60 && st.time0To60Sec == null) st = st.copy(time0To60Sec = sec)
            if (speed >= 100) {
                val best = st.best0To100Sec?.let { minOf(it, sec) } ?: sec
                st = st.copy(isRunning = false, time0To100Sec = sec, best0To100Sec = best)
            }
        }
        _accelState.value = st
    }

    // ── Live-data screens ────────────────────────────────────────────────────────────────────

    /** The All sensors header: resets the trip's distance, fuel used, average speed and consumption. */
    fun resetTripStats() = resetTripComputer()

    fun scanEcmVvtPids() = withProtocol { proto -> _ecmVvtDebugHex.value = proto.scanEcmVvtPids(_vehicleProfile.value) }

    /** Runs [block] on the connected protocol, or tells the user there is no connection. */
    private fun withProtocol(block: suspend (NissanConsultProtocol) -> Unit) {
        val proto = protocol
        if (proto == null) {
            _statusMessage.value = "Нет подключения к адаптеру"
            return
        }
        viewModelScope.launch {
            try {
                block(proto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _statusMessage.value = e.message
            }
        }
    }

    // ── DTC, freeze frame, identifiers, terminal ─────────────────────────────────────────────

    private val scannedModules = listOf(EcuModule.ECM, EcuModule.CVT, EcuModule.ABS, EcuModule.SRS, EcuModule.BCM)

    /**
     * Modules are read in order into a LinkedHashMap, so the report keeps that order. If any
     * module throws, nothing is published, the finally still clears the scanning flag, and
     * withProtocol shows the error.
     */
    fun scanAllDtcs() = withProtocol { proto ->
        _isDtcScanning.value = true
        try {
            val report = LinkedHashMap<EcuModule, DtcModuleScan>()
            for (m in scannedModules) report[m] = proto.readDtcReport(_vehicleProfile.value, m)
            _dtcScanReport.value = report
            publishDtcs(report.values.flatMap { it.codes })
        } finally {
            _isDtcScanning.value = false
        }
    }

    /**
     * Replaces only this module's entry in the report and only its codes in the flat list. The
     * codes are also copied into the module's own data. The ECM keeps only codes starting with
     * P030 as misfire codes.
     */
    fun scanModuleDtcs(module: EcuModule) = withProtocol { proto ->
        _isDtcScanning.value = true
        try {
            val scan = proto.readDtcReport(_vehicleProfile.value, module)
            _dtcScanReport.value = _dtcScanReport.value + (module to scan)
            publishDtcs(_allDtcs.value.filter { it.module != module } + scan.codes)
            when (module) {
                EcuModule.CVT -> _cvtData.value = _cvtData.value.copy(dtcs = scan.codes, dtcCount = scan.codes.size)
                EcuModule.ABS -> _absData.value = _absData.value.copy(dtcs = scan.codes)
                EcuModule.SRS -> _srsData.value = _srsData.value.copy(dtcs = scan.codes)
                EcuModule.BCM -> _bcmData.value = _bcmData.value.copy(dtcs = scan.codes)
                EcuModule.ECM -> _misfireData.value = _misfireData.value.copy(misfireDtcs = scan.codes.filter { it.code.startsWith("P030") })
            }
            // Shows any extra detail the scan returned.
            scan.detail?.let { _statusMessage.value = "${module.shortName}: $it" }
        } finally {
            _isDtcScanning.value = false
        }
    }

    /**
     * An empty list clears the screen but adds nothing to the history file. Non-empty lists are
     * appended and the history is read back on IO.
     */
    private suspend fun publishDtcs(codes: List<DtcCode>) {
        _allDtcs.value = codes
        if (codes.isEmpty()) return
        val dir = logsDirectory()
        _dtcHistory.value = withContext(Dispatchers.IO) {
            LogSeriesLoader.appendDtcHistory(dir, codes)
            LogSeriesLoader.loadDtcHistory(dir)
        }
    }

    /**
     * Stops at the first module that fails. Modules cleared before it stay cleared, but the
     * on-screen lists are emptied only when all succeed.
     */
    fun clearAllDtcs() = withProtocol { proto ->
        for (m in scannedModules) {
            proto.clearDtcsForModule(_vehicleProfile.value, m).onFailure { e -> _statusMessage.value = e.message; return@withProtocol }
        }
        _statusMessage.value = "Ошибки стёрты во всех блоках"
        _allDtcs.value = emptyList()
        _dtcScanReport.value = emptyMap()
    }

    fun clearModuleDtcs(module: EcuModule) = withProtocol { proto -> ClearModuleDtcsTask(proto, this, module).run() }

    fun loadFreezeFrame() = withProtocol { proto -> _freezeFrame.value = proto.readFreezeFrame(_vehicleProfile.value) }

    /**
     * A null frame means the module has none stored. The current frame then stays and a message is
     * shown.
     */
    fun loadFreezeFrameForModule(module: EcuModule) = withProtocol { proto ->
        val frame = proto.readFreezeFrameForModule(_vehicleProfile.value, module)
        if (frame != null) _freezeFrame.value = frame else _statusMessage.value = "${module.shortName}: стоп-кадр не сохранён"
    }

    fun loadEcuIdentifiers() = withProtocol { proto -> loadEcuIdentifiersStep(proto) }

    /**
     * Does nothing with the setting off, with no match, or when the match is already the current
     * profile.
     */
    internal fun maybeAutoSelectProfileByVin(vin: String) {
        if (!_appSettings.value.autoSelectProfileByVin) return
        val match = VinProfileMatcher.match(vin) ?: return
        if (match.profile.id != _vehicleProfile.value.id) {
            selectVehicleProfile(match.profile)
            _statusMessage.value = "Профиль по VIN: ${match.profile.name} (${match.reasonRu})"
        }
    }

    /**
     * Keeps only the last 500 terminal lines.
     */
    internal fun appendTerminalLine(line: TerminalLine) {
        _terminalLines.value = (_terminalLines.value + line).takeLast(500)
    }

    /**
     * The command is echoed even without a connection, and withProtocol then shows the
     * no-connection message. The two-argument sendTerminalCommand inside the lambda does the
     * sending.
     */
    fun sendTerminalCommand(command: String) {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return
        appendTerminalLine(TerminalLine(nowTime(), trimmed, true))
        withProtocol { proto -> sendTerminalCommand(proto, trimmed) }
    }

    fun clearTerminal() { _terminalLines.value = emptyList() }

    /**
     * Monitors for seconds × 1000 ms, computed in Long. Carriage returns become line breaks, and
     * blank lines and the lone ">" prompt are dropped, so "A B\r\r>" yields the single line "A B".
     */
    fun startCanMonitor(seconds: Int) = withProtocol { proto ->
        appendTerminalLine(TerminalLine(nowTime(), "ATMA ($seconds с)", true))
        val raw = proto.readRawStream(seconds * 1000L)
        val lines = raw.replace("\r", "\n").lines().map { it.trim() }.filter { it.isNotEmpty() && it != ">" }
        if (lines.isEmpty()) appendTerminalLine(TerminalLine(nowTime(), "(нет кадров)", false))
        lines.forEach { appendTerminalLine(TerminalLine(nowTime(), it, false)) }
    }

    // ── CVT and engine service ───────────────────────────────────────────────────────────────

    fun saveBaseline() {
        val cvt = _cvtData.value
        val b = BaselineSnapshot(
            savedAt = System.currentTimeMillis(), priPressMpa = cvt.primaryPressureMpa, secPressMpa = cvt.secondaryPressureMpa,
            cvtTempC = cvt.fluidTempC ?: 0.0, gearRatio = cvt.gearRatio, ltftB1 = sensorValue("ltft_b1"), ltftB2 = sensorValue("ltft_b2")
        )
        _baseline.value = b
        viewModelScope.launch { settingsRepository.saveBaseline(b) }
        _statusMessage.value = "Эталон сохранён"
    }

    fun clearBaseline() {
        _baseline.value = null
        viewModelScope.launch { settingsRepository.saveBaseline(null) }
    }

    /**
     * The new empty snapshot is published at once, so the screen clears without waiting for the
     * next sample.
     */
    fun resetCvtThermalPassport() {
        thermalPassport.reset()
        _cvtThermalSnapshot.value = thermalPassport.snapshot()
    }

    fun resetCvtOilCounter() = withProtocol { proto -> resetCvtOilCounter(proto) }

    fun setCvtEngineBraking(level: Int) = withProtocol { proto -> setCvtEngineBraking(proto, level) }

    /**
     * Toggles one index in the set of cut cylinders. applyCylinderCutout also learns whether this
     * is the first cutout.
     */
    fun toggleCylinderCutout(index: Int) = withProtocol { proto ->
        val previous = _disabledCylinders.value
        val next = if (index in previous) previous - index else previous + index
        applyCylinderCutout(proto, this, next, previous.isEmpty(), previous)
    }

    fun restoreAllCylinders() = withProtocol { proto -> restoreAllCylinders(proto) }

    /**
     * Closing the dialog brings back every cylinder still cut.
     */
    fun setPowerBalanceDialogOpen(open: Boolean) {
        powerBalanceDialogOpen = open
        if (!open && _disabledCylinders.value.isNotEmpty()) restoreAllCylinders()
    }

    /**
     * Resets the tracker with the profile's tank size and stores the new totals straight away.
     */
    fun resetTripComputer() {
        _tripState.value = tripTracker.reset(_vehicleProfile.value.tankLiters)
        persistTripTotals()
    }

    /**
     * Reads the tracker, not _tripState. It skips the save when the stored totals already match.
     */
    internal fun persistTripTotals() {
        val trip = tripTracker.current()
        val s = _appSettings.value
        if (trip.distanceKm == s.tripDistanceKm && trip.usedFuelL == s.tripFuelLiters) return
        updateAppSettings(s.copy(tripDistanceKm = trip.distanceKm, tripFuelLiters = trip.usedFuelL))
    }

    /**
     * Runs on the caller's thread. onCleared passes force = true to write even when nothing is
     * marked dirty.
     */
    internal fun flushMonthlyCvtStats(force: Boolean) {
        val dir = logsDirectory()
        _monthlyCvtStats.value = monthlyStats.saveIfDirty(dir, force)
    }

    fun clearMonthlyCvtStats() {
        _monthlyCvtStats.value = monthlyStats.clearAll(logsDirectory())
    }

    /**
     * Emptying lastMisfireCounts makes the next sample book nothing. The per-fuel misfire lists
     * are cleared too.
     */
    fun resetMisfireSession() {
        lastMisfireCounts = emptyList()
        _misfireData.value = MisfireData(cylinderCount = _vehicleProfile.value.cylinderCount)
        _gasRuntime.value = _gasRuntime.value.copy(petrolMisfires = emptyList(), gasMisfires = emptyList())
    }

    /**
     * The result goes both to the trim status line and to the status message.
     */
    fun runIdleAirLearning() = withProtocol { proto ->
        proto.runIdleAirLearning(_vehicleProfile.value).fold(
            onSuccess = { msg -> _ecuTrimStatus.value = msg; _statusMessage.value = msg },
            onFailure = { e -> _ecuTrimStatus.value = "Ошибка: ${e.message}"; _statusMessage.value = e.message }
        )
    }

    fun clearEcmSelfLearning() = withProtocol { proto ->
        proto.clearEcmSelfLearning(_vehicleProfile.value).fold(
            onSuccess = { msg -> _statusMessage.value = msg },
            onFailure = { e -> _statusMessage.value = e.message }
        )
    }

    fun adjustTargetIdleRpm(deltaRpm: Int) = withProtocol { proto -> IdleRpmAdjuster(proto, this, deltaRpm).adjust() }

    fun adjustIgnitionTiming(deltaDeg: Int) = withProtocol { proto -> IgnitionTimingAdjuster(proto, this, deltaDeg).adjust() }

    // ── Petrol diagnostics ───────────────────────────────────────────────────────────────────

    private fun trimSum(): Double? {
        val stft = sensorValue("stft_b1") ?: return null
        val ltft = sensorValue("ltft_b1") ?: return null
        return stft + ltft
    }

    /**
     * Both captures only store the current trim sum, and the screen compares the idle and 2500 rpm
     * values.
     */
    fun captureVacuumIdle() {
        val sum = trimSum()
        if (sum == null) _statusMessage.value = "Нет данных о коррекции топлива" else _vacuumIdleSum.value = sum
    }

    fun captureVacuum2500() {
        val sum = trimSum()
        if (sum == null) _statusMessage.value = "Нет данных о коррекции топлива" else _vacuum2500Sum.value = sum
    }

    fun resetVacuumTest() {
        _vacuumIdleSum.value = null
        _vacuum2500Sum.value = null
    }

    /**
     * A null payload means the ECU did not answer mode 01 PID 01. The raw hex is passed to the
     * decoder along with the bytes.
     */
    fun loadReadinessStatus() = withProtocol { proto ->
        val payload = proto.readReadinessPid01(_vehicleProfile.value)
        val status = payload?.let { PetrolDiagnostics.decodeReadinessPid01(it, com.velmevex.consultdiag.protocol.IsoTpParser.toHexString(it)) }
        if (status == null) _statusMessage.value = "ЭБУ не ответил на запрос готовности (01 01)" else _readinessStatus.value = status
    }

    /**
     * Refuses without a protocol or while a run is active. For each cylinder it clears all
     * cutouts, waits 1.5 s, then cuts that cylinder. The drop is the first result minus the
     * second, clamped at 0: 750 and 690 give 60. All cylinders are restored at the end.
     */
    fun startAutoPowerBalance() {
        val proto = protocol ?: run { _statusMessage.value = "Нет подключения к адаптеру"; return }
        if (autoBalanceJob?.isActive == true) return
        autoBalanceJob = viewModelScope.launch {
            val profile = _vehicleProfile.value
            val items = ArrayList<PetrolDiagnostics.CylinderDropItem>()
            try {
                for (cyl in 1..profile.cylinderCount) {
                    _autoPowerBalanceState.value = AutoPowerBalanceUiState(isRunning = true, activeCylinder = cyl)
                    val base = proto.setCylinderCutout(profile, emptySet()).getOrThrow()
                    delay(1_500)
                    val cut = proto.setCylinderCutout(profile, setOf(cyl - 1)).getOrThrow() // bit index: cylinder 1 is bit 0
                    items += PetrolDiagnostics.CylinderDropItem(cyl, base, cut, (base - cut).coerceAtLeast(0))
                }
                clearCylinderCutout(proto, profile)
                _autoPowerBalanceState.value = AutoPowerBalanceUiState(result = PetrolDiagnostics.evaluatePowerBalance(items))
            } catch (e: CancellationException) {
                // Under cancellation a suspending call would throw at once, so the restore runs
                // inside NonCancellable. The exception is then rethrown.
                withContext(kotlinx.coroutines.NonCancellable) { runCatching { proto.setCylinderCutout(profile, emptySet()) } }
                _autoPowerBalanceState.value = AutoPowerBalanceUiState()
                throw e
            } catch (e: Exception) {
                // On any other failure, cylinders are restored, the screen is reset and the error
                // is shown.
                runCatching { proto.setCylinderCutout(profile, emptySet()) }
                _autoPowerBalanceState.value = AutoPowerBalanceUiState()
                _statusMessage.value = e.message
            }
        }
    }

    fun cancelAutoPowerBalance() {
        autoBalanceJob?.cancel()
        autoBalanceJob = null
    }

    /**
     * The flag is set before launch, so a second tap is ignored. Voltage is sampled about every
     * 100 ms plus read time for 6 s, with timestamps counted from the start. An empty sample list
     * is still analyzed, and a message is added.
     */
    fun runBatteryCrankTest() {
        val proto = protocol ?: run { _statusMessage.value = "Нет подключения к адаптеру"; return }
        if (_isRunningCrankTest.value) return
        _isRunningCrankTest.value = true
        viewModelScope.launch {
            val samples = ArrayList<BatteryCrankAnalyzer.CrankSample>()
            try {
                val start = System.currentTimeMillis()
                while (System.currentTimeMillis() - start < 6_000L) {
                    proto.readBatteryVoltage()?.let { samples += BatteryCrankAnalyzer.CrankSample(System.currentTimeMillis() - start, it) }
                    delay(100)
                }
                _crankResult.value = BatteryCrankAnalyzer.analyze(samples)
                if (samples.isEmpty()) _statusMessage.value = "Адаптер не сообщил напряжение"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _statusMessage.value = e.message
            } finally {
                _isRunningCrankTest.value = false
            }
        }
    }

    // ── ABS, SRS ─────────────────────────────────────────────────────────────────────────────

    fun autoDetectAbs() = withProtocol { proto -> AbsAutoDetector(proto, this).detect() }

    fun autoDetectSrs() = withProtocol { proto -> SrsAutoDetector(proto, this).detect() }

    /**
     * Replaces the whole ABS data with the scan result. Later polls keep its LID fields.
     */
    fun scanAbsLids() = withProtocol { proto ->
        _absData.value = proto.scanAbsLids(_vehicleProfile.value)
        _statusMessage.value = _absData.value.lidScanStatus
    }

    // ── BCM and extra modules ────────────────────────────────────────────────────────────────

    fun triggerBcmActiveTest(command: BcmActiveCommand) = withProtocol { proto -> runBcmActiveTest(proto, this, command) }

    fun readBcmComfortSettings() = withProtocol { proto -> readBcmComfortSettingsStep(proto) }

    fun saveBcmComfortSettings(settings: BcmComfortSettings) = withProtocol { proto -> saveBcmComfortSettings(proto, settings) }

    fun scanBcmSupportedLids() = withProtocol { proto -> scanBcmSupportedLids(proto) }

    fun sendBcmRawHex(hex: String) = withProtocol { proto -> sendBcmRawHex(proto, hex) }

    /**
     * getOrThrow turns a failed dump into the error withProtocol shows. The fixed file name means
     * each export overwrites the previous one.
     */
    fun exportBcmConfig() = withProtocol { proto ->
        val dump = proto.backupBcmRawDump(_vehicleProfile.value).getOrThrow()
        val file = withContext(Dispatchers.IO) {
            File(logsDirectory(), "bcm_config.txt").apply { writeText(dump) }
        }
        _lastReportPath.value = file.absolutePath
        _statusMessage.value = "Конфигурация BCM сохранена: ${file.absolutePath}"
    }

    /**
     * Reads the file saved by exportBcmConfig. Tokens on the 2110 line are parsed as hex bytes,
     * and anything that is not hex is skipped, so "2110: 61 10 0A" yields three bytes. A missing
     * line or a failed decode stops before anything is written to the BCM.
     */
    fun restoreBcmConfig() = withProtocol { proto ->
        val file = File(logsDirectory(), "bcm_config.txt")
        if (!file.exists()) {
            _statusMessage.value = "Файл конфигурации BCM не найден"
            return@withProtocol
        }
        val saved = withContext(Dispatchers.IO) { file.readText() }
        // The export's "2110: 61 10 …" line holds the comfort settings as BCM sent them.
        val settings = saved.lines().firstOrNull { it.startsWith("2110: ") }
            ?.let { line -> proto.decodeComfort(line.substringAfter(": ").split(' ').mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()) }
            ?: run { _statusMessage.value = "В ${file.name} нет настроек комфорта"; return@withProtocol }
        _statusMessage.value = "Восстановление из ${file.name} (${saved.length} байт)"
        saveBcmComfortSettings(proto, settings)
    }

    fun backupBcm3BNow() = withProtocol { proto ->
        val dump = proto.backupBcmRawDump(_vehicleProfile.value).getOrThrow()
        // The file name is built and written on IO.
        val name = withContext(Dispatchers.IO) { BackupBcm3BFileNameTask(this@DiagnosticViewModel, dump).run() }
        _statusMessage.value = "Резервная копия BCM: $name"
    }

    /**
     * Refuses a blank frame. Taking a new snapshot A drops the diffs from the old one.
     */
    fun captureBcmSnapshotA() {
        val raw = _bcmData.value.raw2101Hex
        if (raw.isBlank()) { _statusMessage.value = "Нет данных BCM для снимка"; return }
        _bcmSnapshotA.value = raw
        _bcmBitDiffs.value = emptyList()
    }

    /**
     * The live frame serves as snapshot B. An empty diff list is also reported on screen.
     */
    fun compareBcmSnapshotB() {
        val a = _bcmSnapshotA.value ?: run { _statusMessage.value = "Сначала сделайте снимок A"; return }
        _bcmBitDiffs.value = BcmBitDiff.diffHexFrames(a, _bcmData.value.raw2101Hex)
        if (_bcmBitDiffs.value.isEmpty()) _statusMessage.value = "Изменённых битов нет"
    }

    fun clearBcmBitDiff() {
        _bcmSnapshotA.value = null
        _bcmBitDiffs.value = emptyList()
    }

    /**
     * The finally clears the busy flag even when the scan throws.
     */
    fun scanExtraModules() = withProtocol { proto ->
        _isScanningExtraModules.value = true
        try {
            _extraModuleProbes.value = proto.scanExtraModules(_vehicleProfile.value)
        } finally {
            _isScanningExtraModules.value = false
        }
    }

    fun readExtraModuleDetail(probe: ExtraModuleProbe) = withProtocol { proto ->
        _extraModuleDetail.value = proto.readExtraModuleDetail(_vehicleProfile.value, probe.nameRu, probe.txHex, probe.rxHex)
    }

    fun clearExtraModuleDetail() { _extraModuleDetail.value = null }

    fun clearExtraModuleDtcs(detail: ExtraModuleDetail) = withProtocol { proto -> ClearExtraModuleDtcsTask(proto, this, detail).run() }

    fun triggerIpdmActiveTest(commandHex: String, titleRu: String) = withProtocol { proto -> runIpdmActiveTest(proto, this, commandHex, titleRu) }

    // ── Levelizer and bus scan ───────────────────────────────────────────────────────────────

    fun runFullBusScan(includeKLine: Boolean) = withProtocol { proto ->
        _isScanningBus.value = true
        try {
            _busScanResult.value = proto.runFullBusScan(_vehicleProfile.value, includeKLine)
        } finally {
            _isScanningBus.value = false
        }
    }

    /**
     * Headers are trimmed and upper-cased, so " 7e0 " becomes "7E0". The snapshot, channels,
     * baseline and init result of the previous target are cleared, so they are never compared
     * against the new module.
     */
    fun selectLevelizerTarget(isKLine: Boolean, ecuCan1Header: String, ecuCan2Header: String, ecuLabel: String) {
        _levelizerTarget.value = LevelizerTargetConfig(isKLine, ecuCan1Header.trim().uppercase(Locale.US), ecuCan2Header.trim().uppercase(Locale.US), ecuLabel)
        _levelizerSnapshot.value = null
        _levelizerChannels.value = emptyList()
        _levelizerBaselineBytes.value = null
        _levelizerInitResult.value = null
    }

    fun readLevelizerOnce() {
        val target = _levelizerTarget.value ?: run { _statusMessage.value = "Выберите блок корректора"; return }
        withProtocol { proto -> readLevelizer(proto, target) }
    }

    /**
     * Channels are analyzed against the baseline, which may be null before one is captured.
     */
    private suspend fun readLevelizer(proto: NissanConsultProtocol, target: LevelizerTargetConfig) {
        val snap = proto.readLevelizer(_vehicleProfile.value, target.isKLine, target.txHex, target.rxHex)
        _levelizerSnapshot.value = snap
        _levelizerChannels.value = LevelizerAnalyzer.analyzeFrame(snap.raw2101Bytes, _levelizerBaselineBytes.value)
    }

    /**
     * Needs a non-empty read first. The frame becomes the baseline and is analyzed against itself.
     */
    fun captureLevelizerBaseline() {
        val bytes = _levelizerSnapshot.value?.raw2101Bytes
        if (bytes == null || bytes.isEmpty()) { _statusMessage.value = "Сначала прочитайте блок"; return }
        _levelizerBaselineBytes.value = bytes
        _levelizerChannels.value = LevelizerAnalyzer.analyzeFrame(bytes, bytes)
    }

    /**
     * A second call while a sweep runs cancels it. A sweep makes 20 reads 500 ms apart, about 10 s
     * plus read time, with the target and protocol taken when it starts.
     */
    fun runLevelizerShakeSweep() {
        val target = _levelizerTarget.value ?: run { _statusMessage.value = "Выберите блок корректора"; return }
        val proto = protocol ?: run { _statusMessage.value = "Нет подключения к адаптеру"; return }
        if (levelizerPollJob?.isActive == true) {
            levelizerPollJob?.cancel()
            return
        }
        levelizerPollJob = viewModelScope.launch {
            _isPollingLevelizer.value = true
            try {
                repeat(20) {
                    readLevelizer(proto, target)
                    delay(500)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _statusMessage.value = e.message
            } finally {
                _isPollingLevelizer.value = false
            }
        }
    }

    fun clearLevelizerDtcs() {
        val target = _levelizerTarget.value ?: run { _statusMessage.value = "Выберите блок корректора"; return }
        withProtocol { proto -> ClearLevelizerDtcsTask(proto, this, target).run() }
    }

    /**
     * Two local checks run before any bus traffic: blocked modules and commands that fail
     * validation are refused. The result is shown as text, either the success message or the
     * error.
     */
    fun initializeLevelizerSensor(command: String) {
        val target = _levelizerTarget.value ?: run { _statusMessage.value = "Выберите блок корректора"; return }
        if (LevelizerAnalyzer.isBlockedFromInitialize(target.txHex, target.isKLine)) {
            _levelizerInitResult.value = "Инициализация для этого блока запрещена"
            return
        }
        if (!LevelizerAnalyzer.isValidWorkSupportCommand(command)) {
            _levelizerInitResult.value = "Недопустимая команда: $command"
            return
        }
        withProtocol { proto ->
            _isInitializingLevelizer.value = true
            try {
                val r = proto.initializeLevelizerSensor(_vehicleProfile.value, target.isKLine, target.txHex, target.rxHex, command)
                _levelizerInitResult.value = r.fold({ it }, { "Ошибка: ${it.message}" })
            } finally {
                _isInitializingLevelizer.value = false
            }
        }
    }

    // ── Health check and reference norms ────────────────────────────────────────────────────

    fun runExpressHealthCheck() {
        // Refuses without a connection or while a check is running. Inside the launch the protocol
        // is read again, and a null ends the check quietly. Fresh DTC, CVT and misfire reads are
        // used only for the check and not published, except for readiness. Ready and total count
        // only supported monitors and are 0 without readiness. The engine counts as running above
        // 300 rpm, taken from the rpm sensor or else the CVT.
        if (protocol == null) { _statusMessage.value = "Нет подключения к адаптеру"; return }
        if (_isRunningHealthCheck.value) return
        _isRunningHealthCheck.value = true
        viewModelScope.launch {
            try {
                val proto = protocol ?: return@launch
                val profile = _vehicleProfile.value
                val codes = scannedModules.flatMap { proto.readDtcReport(profile, it).codes }
                val readiness = proto.readReadinessPid01(profile)?.let { PetrolDiagnostics.decodeReadinessPid01(it) }
                readiness?.let { _readinessStatus.value = it }
                val cvt = proto.readCvtData(profile, _appSettings.value.speedSource)
                val misfire = proto.readMisfireData(profile)
                val record = HealthCheckEngine.evaluate(
                    dtcCount = codes.size, cvtDeterioration = cvt.deteriorationCounter, cvtTempC = cvt.fluidTempC,
                    batteryV = _batteryVoltage.value, ltftB1 = sensorValue("ltft_b1"), ltftB2 = sensorValue("ltft_b2"),
                    misfireTotal = misfire.totalCurrent,
                    readinessReady = readiness?.monitors?.count { it.supported && it.ready } ?: 0,
                    readinessTotal = readiness?.monitors?.count { it.supported } ?: 0,
                    engineRunning = (sensorValue("rpm") ?: cvt.engineRpm.toDouble()) > 300.0
                )
                _latestHealthCheck.value = record
                // The history file is updated on IO, and the returned list replaces the shown
                // history.
                _healthHistory.value = withContext(Dispatchers.IO) { updatedHistory(record) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _statusMessage.value = e.message
            } finally {
                _isRunningHealthCheck.value = false
            }
        }
    }

    /**
     * Needs live sensors. CVT pressures are stored only when the CVT responds, and battery voltage
     * only when a positive value is known.
     */
    fun saveUserBaselineFromLive(mode: ReferenceStandards.BaselineMode) {
        if (_sensors.value.isEmpty()) { _statusMessage.value = "Нет живых данных для эталона"; return }
        val cvt = _cvtData.value
        saveUserBaselineManual(
            ReferenceStandards.UserBaseline(
                mode = mode, updatedAt = System.currentTimeMillis(), rpm = sensorValue("rpm"), mafGs = sensorValue("maf"),
                injMs = sensorValue("inj_b1"), ignDeg = sensorValue("timing_adv"), ltftB1 = sensorValue("ltft_b1"),
                ltftB2 = sensorValue("ltft_b2"), cvtSecMpa = cvt.secondaryPressureMpa.takeIf { cvt.isResponding },
                cvtPriMpa = cvt.primaryPressureMpa.takeIf { cvt.isResponding }, cvtTempC = cvt.fluidTempC,
                batteryV = _batteryVoltage.value.takeIf { it > 0.0 }
            )
        )
    }

    /**
     * Saving returns the updated list, which replaces the shown baselines.
     */
    fun saveUserBaselineManual(baseline: ReferenceStandards.UserBaseline) {
        viewModelScope.launch(Dispatchers.IO) {
            _userBaselines.value = ReferenceStandards.saveBaseline(logsDirectory(), baseline)
            _statusMessage.value = "Эталон «${baseline.mode.titleRu}» сохранён"
        }
    }

    // ── LPG ──────────────────────────────────────────────────────────────────────────────────

    fun setFuelModeOverride(mode: FuelMode) {
        _gasRuntime.value = _gasRuntime.value.copy(
            manualOverride = if (mode == FuelMode.UNKNOWN) null else mode,
            mode = if (mode == FuelMode.UNKNOWN) _gasRuntime.value.mode else mode,
            autoDetected = mode == FuelMode.UNKNOWN
        )
    }

    fun resetLiveFuelMap() {
        liveFuelMap.reset()
        _liveFuelMapBins.value = liveFuelMap.snapshot()
    }

    /**
     * Only active phases with LTFT, rpm and load count. The petrol phase takes samples not on gas
     * and the gas phase takes samples not on petrol, so UNKNOWN counts in both. The cells are
     * rebuilt from both maps on every sample.
     */
    private fun recordTuneSample(mode: FuelMode, ltft: Double?) {
        if (tunePhase == GasTunePhase.IDLE || tunePhase == GasTunePhase.DONE || ltft == null) return
        val rpm = sensorValue("rpm") ?: return
        val load = sensorValue("load") ?: return
        val key = GasMath.cellKey(GasMath.rpmBand(rpm.toInt()), GasMath.loadBand(load))
        val target = if (tunePhase == GasTunePhase.PETROL_BASELINE && mode != FuelMode.GAS) tunePetrol
            else if (tunePhase == GasTunePhase.GAS_MEASURE && mode != FuelMode.PETROL) tuneGas else return
        target.getOrPut(key) { ArrayList() }.add(ltft)
        _gasTune.value = _gasTune.value.copy(
            petrolSamples = tunePetrol.values.sumOf { it.size }, gasSamples = tuneGas.values.sumOf { it.size },
            cells = GasMath.buildTuneCells(tunePetrol, tuneGas)
        )
    }

    /**
     * Both sample maps are emptied so a new tune never mixes with old samples.
     */
    fun startGasTune() {
        if (protocol == null) { _statusMessage.value = "Нет подключения к адаптеру"; return }
        tunePetrol.clear(); tuneGas.clear()
        _gasTune.value = GasTuneState()
        runTunePhase(GasTunePhase.PETROL_BASELINE)
    }

    fun skipToGasPhase() {
        if (tunePhase != GasTunePhase.PETROL_BASELINE) return
        runTunePhase(GasTunePhase.GAS_MEASURE)
    }

    /**
     * Cancels any running countdown, then counts 120 s. Progress is 0 at 120 s left and 0.5 at 60
     * s. After the petrol phase this calls itself for the gas phase. That cancel hits the job that
     * is calling, but it has no suspension point left, so it ends normally and the new job starts
     * on viewModelScope.
     */
    private fun runTunePhase(phase: GasTunePhase) {
        tuneJob?.cancel()
        tunePhase = phase
        val seconds = 120
        _gasTune.value = _gasTune.value.copy(phase = phase, secondsLeft = seconds, progress = 0f)
        tuneJob = viewModelScope.launch {
            for (left in seconds downTo 1) {
                _gasTune.value = _gasTune.value.copy(secondsLeft = left, progress = 1f - left / seconds.toFloat())
                delay(1_000)
            }
            if (phase == GasTunePhase.PETROL_BASELINE) runTunePhase(GasTunePhase.GAS_MEASURE) else finishGasTune()
        }
    }

    /**
     * The mean delta falls back to 0 when there are no cells, since averaging an empty list gives
     * NaN. The history keeps the last 50 runs.
     */
    private fun finishGasTune() {
        tunePhase = GasTunePhase.DONE
        val cells = GasMath.buildTuneCells(tunePetrol, tuneGas)
        val (verdict, severity) = GasMath.tuneVerdict(cells)
        val now = System.currentTimeMillis()
        _gasTune.value = _gasTune.value.copy(phase = GasTunePhase.DONE, secondsLeft = 0, progress = 1f, cells = cells,
            verdict = verdict, severity = severity, finishedAtMs = now)
        val mean = cells.map { it.delta }.average().takeIf { !it.isNaN() } ?: 0.0
        val s = _appSettings.value
        updateAppSettings(s.copy(gasTuneHistory = (s.gasTuneHistory + GasTuneRecord(now, cells.size, mean, severity, verdict)).takeLast(50)))
    }

    /**
     * Resets the screen. The sample maps stay until the next startGasTune clears them.
     */
    fun cancelGasTune() {
        tuneJob?.cancel()
        tuneJob = null
        tunePhase = GasTunePhase.IDLE
        _gasTune.value = GasTuneState()
    }

    /**
     * Only the last two snapshots are kept. The comparison then compares those two.
     */
    fun saveTuneSnapshot() {
        val cells = _gasTune.value.cells
        if (cells.isEmpty()) { _statusMessage.value = "Нет ячеек настройки для снимка"; return }
        val now = System.currentTimeMillis()
        val s = _appSettings.value
        updateAppSettings(s.copy(gasTuneSnapshots = (s.gasTuneSnapshots + GasTuneSnapshot(now, now, cells)).takeLast(2)))
        recalcTuneComparison()
    }

    fun clearTuneSnapshots() {
        updateAppSettings(_appSettings.value.copy(gasTuneSnapshots = emptyList()))
        _gasTuneComparison.value = null
    }

    /**
     * Only cells present in both snapshots are compared, by mean absolute delta. Before deltas -4
     * and 2 give 3, and after deltas -1 and 1 give 1, so the tune counts as improved. With fewer
     * than two snapshots the comparison is cleared.
     */
    internal fun recalcTuneComparison() {
        val snaps = _appSettings.value.gasTuneSnapshots.sortedWith(GasTuneSnapshotSavedAtComparator())
        if (snaps.size < 2) { _gasTuneComparison.value = null; return }
        val before = snaps[snaps.size - 2]
        val after = snaps.last()
        val afterByKey = after.cells.associateBy { GasMath.cellKey(it.rpmBand, it.loadBand) }
        val cells = before.cells.mapNotNull { b ->
            afterByKey[GasMath.cellKey(b.rpmBand, b.loadBand)]?.let { a -> GasTuneComparisonCell(b.rpmBand, b.loadBand, b.delta, a.delta) }
        }
        val meanBefore = cells.map { kotlin.math.abs(it.beforeDelta) }.average().takeIf { !it.isNaN() } ?: 0.0
        val meanAfter = cells.map { kotlin.math.abs(it.afterDelta) }.average().takeIf { !it.isNaN() } ?: 0.0
        val verdict = when {
            cells.isEmpty() -> "Нет общих ячеек для сравнения"
            meanAfter < meanBefore -> "Настройка улучшилась"
            meanAfter > meanBefore -> "Настройка ухудшилась"
            else -> "Без изменений"
        }
        _gasTuneComparison.value = GasTuneComparison(before.savedAt, after.savedAt, cells, meanBefore, meanAfter, verdict)
    }

    /**
     * Uses the average gas consumption when it is above 0, otherwise the trip average.
     */
    internal fun updateBudget(s: AppSettings) {
        _gasBudget.value = GasBudgetCalculator.compute(
            s.gasRefuels.sortedWith(GasRefuelTimestampComparator()), s.gasBalloonLiters,
            _gasRuntime.value.avgGasLPer100.takeIf { it > 0.0 } ?: _tripState.value.avgLPer100, s.gasPrices.petrolPerLiter
        )
    }

    /**
     * Rejects volumes of zero or less. The app odometer is stored with the refuel.
     * updateAppSettings sets the value synchronously, so updateBudget already sees the new list.
     */
    fun addGasRefuel(liters: Double, price: Double) {
        if (liters <= 0.0) { _statusMessage.value = "Укажите объём заправки"; return }
        val s = _appSettings.value
        val refuel = GasRefuel(System.currentTimeMillis(), liters, price, s.odometerKm)
        updateAppSettings(s.copy(gasRefuels = s.gasRefuels + refuel))
        updateBudget(_appSettings.value)
    }

    /**
     * Removes every refuel with that timestamp.
     */
    fun deleteGasRefuel(timestamp: Long) {
        val s = _appSettings.value
        updateAppSettings(s.copy(gasRefuels = s.gasRefuels.filter { it.timestamp != timestamp }))
        updateBudget(_appSettings.value)
    }

    fun setGasPrices(petrol: Double, gas: Double) {
        updateAppSettings(_appSettings.value.copy(gasPrices = com.velmevex.consultdiag.model.GasPrices(petrol, gas)))
        updateBudget(_appSettings.value)
    }

    fun setGasBalloonLiters(liters: Double) {
        updateAppSettings(_appSettings.value.copy(gasBalloonLiters = liters))
        updateBudget(_appSettings.value)
    }

    fun resetGasFilterCounter() {
        val s = _appSettings.value
        updateAppSettings(s.copy(gasMaintenance = s.gasMaintenance.copy(kmSinceFilter = 0.0, filterInstalledAt = System.currentTimeMillis())))
    }

    fun setGasFilterInterval(km: Double) {
        val s = _appSettings.value
        updateAppSettings(s.copy(gasMaintenance = s.gasMaintenance.copy(filterIntervalKm = km)))
    }

    fun setGasFilterIntervalMonths(months: Int) {
        val s = _appSettings.value
        updateAppSettings(s.copy(gasMaintenance = s.gasMaintenance.copy(filterIntervalMonths = months)))
    }

    fun saveManualGasReadings(pressure: Double, temperature: Double) {
        updateAppSettings(_appSettings.value.copy(gasManualReadings = com.velmevex.consultdiag.model.GasManualReadings(pressure, temperature, System.currentTimeMillis())))
    }

    fun setGasLeanAlert(thresholdPct: Double, durationSec: Int) {
        updateAppSettings(_appSettings.value.copy(gasLeanThresholdPct = thresholdPct, gasLeanDurationSec = durationSec))
    }

    /**
     * Writes into the logs directory on IO. Success records the path, and failure shows the error.
     */
    private fun writeReport(name: String, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { File(logsDirectory(), name).apply { writeText(text) } }.fold(
                onSuccess = { f -> _lastReportPath.value = f.absolutePath; _statusMessage.value = "Сохранено: ${f.absolutePath}" },
                onFailure = { e -> _statusMessage.value = "Не удалось сохранить: ${e.message}" }
            )
        }
    }

    /**
     * Has one-second resolution. The two maps written together in exportGasMapCsv differ by
     * prefix, so they never share a name.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    fun exportGasReport() {
        val s = _appSettings.value
        writeReport("gas_report_${stamp()}.html",
            DiagnosticReportBuilder.buildGasReportHtml(_gasRuntime.value, _gasTune.value, s.gasPrices.gasPerLiter, s.gasPrices.petrolPerLiter))
    }

    fun exportGasTuneCsv() {
        val cells = _gasTune.value.cells
        if (cells.isEmpty()) { _statusMessage.value = "Нет ячеек настройки"; return }
        writeReport("gas_tune_${stamp()}.csv", GasMapExporter.toLongCsv(cells))
    }

    fun exportGasMapCsv() {
        val cells = _gasTune.value.cells
        if (cells.isEmpty()) { _statusMessage.value = "Нет ячеек настройки"; return }
        writeReport("gas_map_stag_${stamp()}.csv", GasMapExporter.toStagLikeCsv(cells))
        writeReport("gas_map_${stamp()}.csv", GasMapExporter.toMatrixCsv(cells))
    }

    /**
     * Refuses when no recording is running. A failed append shows the logger's error.
     */
    fun addCsvMarker(note: String) {
        if (!_isRecordingCsv.value) { _statusMessage.value = "Запись CSV не идёт"; return }
        if (csvLogger.appendMarker(note)) _statusMessage.value = "Метка добавлена" else _statusMessage.value = csvLogger.getLastError()
    }

    // ── Logs and reports ─────────────────────────────────────────────────────────────────────

    private fun startCsvRecording() {
        // An empty path from startRecording counts as failure, with the logger's error as its
        // message. Success resets the sample count and the reported-error memory.
        runCatching { csvLogger.startRecording().ifEmpty { error(csvLogger.getLastError().orEmpty()) } }.fold(
            onSuccess = { path ->
                _isRecordingCsv.value = true
                _csvSampleCount.value = 0
                lastCsvErrorReported = null
                _statusMessage.value = "Запись: $path"
            },
            onFailure = { e -> _statusMessage.value = "Не удалось начать запись: ${e.message}" }
        )
    }

    internal fun stopCsvRecording() {
        StopCsvRecordingTask(this).run()
    }

    internal fun refreshLogSessions() {
        _logSessions.value = csvLogger.listSessions()
    }

    /**
     * Stopping also sets the flag off here, refreshes the file list and reports how many rows were
     * written.
     */
    fun toggleCsvRecording() {
        if (_isRecordingCsv.value) {
            stopCsvRecording()
            _isRecordingCsv.value = false
            refreshLogSessions()
            _statusMessage.value = "Запись остановлена: ${_csvSampleCount.value} строк"
        } else {
            startCsvRecording()
        }
    }

    /**
     * Clears the chart when it shows that file, even if the delete failed.
     */
    fun deleteLogSession(path: String) {
        if (csvLogger.deleteSession(path)) refreshLogSessions() else _statusMessage.value = "Не удалось удалить файл"
        if (_logSeries.value?.filePath == path) _logSeries.value = null
    }

    /**
     * Loads on IO, and a failure only shows a message.
     */
    fun loadLogSeries(path: String, column: String) {
        viewModelScope.launch(Dispatchers.IO) {
            LogSeriesLoader.loadSeries(logsDirectory(), path, column).fold(
                onSuccess = { _logSeries.value = it },
                onFailure = { e -> _statusMessage.value = "Не удалось прочитать лог: ${e.message}" }
            )
        }
    }

    fun clearLogSeries() { _logSeries.value = null }

    fun exportSnapshotReport() {
        val ids = _ecuIdInfo.value
        writeReport("snapshot_${stamp()}.html", DiagnosticReportBuilder.buildSnapshotHtml(
            _vehicleProfile.value.name, ids.vin, _elmVersionText.value, _obdProtocolText.value, _batteryVoltage.value,
            _sensors.value, _cvtData.value, _allDtcs.value, _gasRuntime.value))
    }

    /**
     * Runs synchronously on the caller's thread and returns the file, or null on failure. FULL
     * gets vehicle, sensors, DTCs, CVT and LPG sections. CVT gets only the CVT section. GAS gets
     * only the LPG section.
     */
    fun exportPdfReport(template: PdfTemplate): File? {
        val profile = _vehicleProfile.value
        val sections = ArrayList<PdfReportBuilder.Section>()
        val row = { label: String, value: String -> PdfReportBuilder.Row(label, value) }
        if (template == PdfTemplate.FULL) {
            sections += PdfReportBuilder.Section("Автомобиль", listOf(
                row("Профиль", profile.name), row("VIN", _ecuIdInfo.value.vin), row("Адаптер", _elmVersionText.value),
                row("Протокол", _obdProtocolText.value), row("Напряжение", String.format(Locale.US, "%.2f В", _batteryVoltage.value))))
            sections += PdfReportBuilder.Section("Датчики", _sensors.value.map { row(it.name, it.formattedValue) })
            sections += PdfReportBuilder.Section("Ошибки", _allDtcs.value.map { row("${it.module.shortName} ${it.code}", it.descriptionRu) })
        }
        if (template != PdfTemplate.GAS) {
            val c = _cvtData.value
            sections += PdfReportBuilder.Section("Вариатор", listOf(
                row("Температура масла", c.fluidTempC?.let { String.format(Locale.US, "%.0f °C", it) } ?: "—"),
                row("Давление первичное", String.format(Locale.US, "%.2f МПа", c.primaryPressureMpa)),
                row("Давление вторичное", String.format(Locale.US, "%.2f МПа", c.secondaryPressureMpa)),
                row("Счётчик деградации", c.deteriorationCounter.toString()),
                row("Передаточное число", String.format(Locale.US, "%.3f", c.gearRatio))))
        }
        if (template != PdfTemplate.CVT) {
            val g = _gasRuntime.value
            val b = _gasBudget.value
            sections += PdfReportBuilder.Section("ГБО", listOf(
                row("Режим", g.mode.labelRu), row("Пробег на газу", String.format(Locale.US, "%.1f км", g.gasKm)),
                row("Пробег на бензине", String.format(Locale.US, "%.1f км", g.petrolKm)),
                row("Заправок", b.fills.toString()), row("Затраты", String.format(Locale.US, "%.0f", b.totalCost)),
                row("Настройка", _gasTune.value.verdict.ifBlank { "—" })))
        }
        return runCatching {
            val bytes = PdfReportBuilder().build(PdfReportBuilder.Document(
                "Отчёт диагностики (${template.name})", "${profile.name} · ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date())}", sections))
            File(logsDirectory(), "report_${template.name.lowercase(Locale.US)}_${stamp()}.pdf").apply { writeBytes(bytes) }
        }.fold(
            onSuccess = { f -> _lastReportPath.value = f.absolutePath; f },
            onFailure = { e -> _statusMessage.value = "Не удалось создать PDF: ${e.message}"; null }
        )
    }

    /**
     * References are taken before anything is cancelled, so the IO tear-down still has the
     * transport, protocol and profile. Trip totals go straight to the repository in GlobalScope,
     * because updateAppSettings would launch into the cancelled viewModelScope.
     */
    override fun onCleared() {
        val t = transport
        val hadCutouts = _disabledCylinders.value.isNotEmpty()
        val proto = protocol
        val profile = _vehicleProfile.value
        pollingJob?.cancel()
        reconnectJob?.cancel()
        if (_isRecordingCsv.value) stopCsvRecording()
        // viewModelScope is already cancelled here, so the trip totals are saved outside it.
        val trip = tripTracker.current()
        val tripSettings = _appSettings.value.copy(tripDistanceKm = trip.distanceKm, tripFuelLiters = trip.usedFuelL)
        kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) { settingsRepository.saveAppSettings(tripSettings) }
        // Forced, and any error is swallowed, so the remaining tear-down still runs.
        runCatching { flushMonthlyCvtStats(true) }
        voiceNotifier.shutdown()
        if (t != null) {
            // The cutout flag is passed to the tear-down, so it knows whether cylinders were still
            // cut when the view model was cleared.
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) { disconnectOnClear(hadCutouts, proto, t, profile) }
        }
        super.onCleared()
    }
}
