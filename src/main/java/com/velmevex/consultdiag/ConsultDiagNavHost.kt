/*
 * Builds the app's root screen: it collects the ViewModel's UI state and many separate state
 * flows, shows status messages as snackbars, and supplies the chosen language to every descendant.
 * All collected values go down unchanged to ConsultDiagAppBody, inside a Scaffold that hosts the
 * snackbars. ProGate is a wrapper that shows its content only when the license allows it.
 * Otherwise it shows ActivationScreen, whose key, online-serial and copy actions are forwarded to
 * the same ViewModel. When a later license status allows access, the gate recomposes to the
 * content.
 */
package com.velmevex.consultdiag

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.screens.ActivationScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Root composable. It reads state and does not change it, except through the ViewModel calls in
 * the snackbar effect. Any emission from any flow collected here recomposes this function and
 * passes fresh values down.
 */
@Composable
fun ConsultDiagApp(
    viewModel: DiagnosticViewModel,
    onRequestBluetoothConnect: () -> Unit
) {
    // Remembered so the same controller survives recomposition; the body uses it for all
    // navigation, so recreating it would reset the back stack.
    val navController = rememberNavController()
    // Remembered for the same reason: the effect below and the SnackbarHost in the Scaffold must
    // share one instance, or queued snackbars would never appear.
    val snackbarHostState = remember { SnackbarHostState() }
    // Lifecycle-aware collection stops while the host lifecycle is below STARTED, so the values
    // below can lag until the screen is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These locals only unpack fields of the single uiState snapshot, so they always come from the
    // same emission and cannot be out of step with each other.
    val connectionStatus = uiState.connectionStatus
    val ecuConnected = uiState.ecuConnected
    val isDemoMode = uiState.isDemoMode
    val obdProtocolText = uiState.obdProtocolText
    val batteryVoltage = uiState.batteryVoltage
    val sensors = uiState.sensors
    val cvtData = uiState.cvtData
    val misfireData = uiState.misfireData
    val absData = uiState.absData
    val srsData = uiState.srsData
    val bcmData = uiState.bcmData
    val allDtcs = uiState.allDtcs
    val isDtcScanning = uiState.isDtcScanning
    val freezeFrame = uiState.freezeFrame
    val ecuIdInfo = uiState.ecuIdInfo
    val terminalLines = uiState.terminalLines
    val accelState = uiState.accelState
    val isRecordingCsv = uiState.isRecordingCsv
    val csvSampleCount = uiState.csvSampleCount
    val logSessions = uiState.logSessions
    val tripState = uiState.tripState
    val gasRuntime = uiState.gasRuntime
    val gasTune = uiState.gasTune
    val gasBudget = uiState.gasBudget
    val baseline = uiState.baseline
    // Unlike the uiState fields, each of these is its own flow, collected separately, so two of
    // them can reflect different moments until both have emitted.
    val adapterConfig by viewModel.adapterConfig.collectAsStateWithLifecycle()
    val vehicleProfile by viewModel.vehicleProfile.collectAsStateWithLifecycle()
    val appSettings by viewModel.appSettings.collectAsStateWithLifecycle()
    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    val pairedDevices by viewModel.pairedDevices.collectAsStateWithLifecycle()
    val ecmVvtDebugHex by viewModel.ecmVvtDebugHex.collectAsStateWithLifecycle()
    val lastReportPath by viewModel.lastReportPath.collectAsStateWithLifecycle()
    val isReconnecting by viewModel.isReconnecting.collectAsStateWithLifecycle()
    val logSeries by viewModel.logSeries.collectAsStateWithLifecycle()
    val dtcHistory by viewModel.dtcHistory.collectAsStateWithLifecycle()
    val dtcScanReport by viewModel.dtcScanReport.collectAsStateWithLifecycle()
    val tuneComparison by viewModel.gasTuneComparison.collectAsStateWithLifecycle()
    val disabledCylinders by viewModel.disabledCylinders.collectAsStateWithLifecycle()
    val powerBalanceRpm by viewModel.powerBalanceRpm.collectAsStateWithLifecycle()
    val powerBalanceMinRpm by viewModel.powerBalanceMinRpm.collectAsStateWithLifecycle()
    val autoStartConsumed by viewModel.autoStartConsumed.collectAsStateWithLifecycle()
    val elmVersionText by viewModel.elmVersionText.collectAsStateWithLifecycle()
    val batteryMinV by viewModel.batteryMinV.collectAsStateWithLifecycle()
    val batteryMaxV by viewModel.batteryMaxV.collectAsStateWithLifecycle()
    val vacuumIdleSum by viewModel.vacuumIdleSum.collectAsStateWithLifecycle()
    val vacuum2500Sum by viewModel.vacuum2500Sum.collectAsStateWithLifecycle()
    val readinessStatus by viewModel.readinessStatus.collectAsStateWithLifecycle()
    val autoPowerBalanceState by viewModel.autoPowerBalanceState.collectAsStateWithLifecycle()
    val bcmSnapshotA by viewModel.bcmSnapshotA.collectAsStateWithLifecycle()
    val bcmBitDiffs by viewModel.bcmBitDiffs.collectAsStateWithLifecycle()
    val extraModuleProbes by viewModel.extraModuleProbes.collectAsStateWithLifecycle()
    val extraModuleDetail by viewModel.extraModuleDetail.collectAsStateWithLifecycle()
    val isScanningExtraModules by viewModel.isScanningExtraModules.collectAsStateWithLifecycle()
    val backgroundModeEnabled by viewModel.backgroundModeEnabled.collectAsStateWithLifecycle()
    val healthHistory by viewModel.healthHistory.collectAsStateWithLifecycle()
    val latestHealthCheck by viewModel.latestHealthCheck.collectAsStateWithLifecycle()
    val isRunningHealthCheck by viewModel.isRunningHealthCheck.collectAsStateWithLifecycle()
    val busScanResult by viewModel.busScanResult.collectAsStateWithLifecycle()
    val isScanningBus by viewModel.isScanningBus.collectAsStateWithLifecycle()
    val levelizerTarget by viewModel.levelizerTarget.collectAsStateWithLifecycle()
    val levelizerSnapshot by viewModel.levelizerSnapshot.collectAsStateWithLifecycle()
    val levelizerChannels by viewModel.levelizerChannels.collectAsStateWithLifecycle()
    val levelizerBaselineBytes by viewModel.levelizerBaselineBytes.collectAsStateWithLifecycle()
    val isPollingLevelizer by viewModel.isPollingLevelizer.collectAsStateWithLifecycle()
    val isInitializingLevelizer by viewModel.isInitializingLevelizer.collectAsStateWithLifecycle()
    val levelizerInitResult by viewModel.levelizerInitResult.collectAsStateWithLifecycle()
    val licenseStatus by viewModel.licenseStatus.collectAsStateWithLifecycle()
    val userBaselines by viewModel.userBaselines.collectAsStateWithLifecycle()
    val crankResult by viewModel.crankResult.collectAsStateWithLifecycle()
    val isRunningCrankTest by viewModel.isRunningCrankTest.collectAsStateWithLifecycle()
    val cvtThermalSnapshot by viewModel.cvtThermalSnapshot.collectAsStateWithLifecycle()
    val liveFuelMapBins by viewModel.liveFuelMapBins.collectAsStateWithLifecycle()
    val monthlyCvtStats by viewModel.monthlyCvtStats.collectAsStateWithLifecycle()
    val ecuTrimStatus by viewModel.ecuTrimStatus.collectAsStateWithLifecycle()
    val isActivatingOnline by viewModel.isActivatingOnline.collectAsStateWithLifecycle()

    // Show each non-blank status message as a snackbar, then clear it
    LaunchedEffect(statusMessage) {
        // Null and blank messages are skipped, and a blank one is left in place rather than
        // cleared.
        statusMessage?.let { msg ->
            if (msg.isNotBlank()) {
                // showSnackbar suspends until the snackbar is dismissed or times out. If
                // statusMessage changes first, the effect is cancelled and restarted with the new
                // key, so the older message is dropped without reaching the clear call.
                snackbarHostState.showSnackbar(msg)
                // Runs only after the snackbar has finished, so the message stays set for the
                // whole time it is on screen.
                viewModel.clearStatusMessage()
            }
        }
    }

    // Read once into a local so the Scaffold argument below uses a plain value.
    val bgDarkColor = bgDark

    // Provide the app-chosen language to all descendants via CompositionLocal.
    CompositionLocalProvider(LocalAppLanguage provides appSettings.language) {
    // The Scaffold's content lambda receives innerPadding for the space it reserves. The body gets
    // it so its screens can offset their content by it.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgDarkColor
    ) { innerPadding ->
        ConsultDiagAppBody(
            innerPadding = innerPadding, navController = navController, viewModel = viewModel,
            vehicleProfile = vehicleProfile, adapterConfig = adapterConfig,
            connectionStatus = connectionStatus, ecuConnected = ecuConnected, isDemoMode = isDemoMode,
            obdProtocolText = obdProtocolText, batteryVoltage = batteryVoltage, statusMessage = statusMessage,
            autoStartConsumed = autoStartConsumed, appSettings = appSettings, licenseStatus = licenseStatus,
            onRequestBluetoothConnect = onRequestBluetoothConnect, isActivatingOnline = isActivatingOnline,
            cvtData = cvtData, tripState = tripState, disabledCylinders = disabledCylinders,
            powerBalanceRpm = powerBalanceRpm, powerBalanceMinRpm = powerBalanceMinRpm,
            sensors = sensors, misfireData = misfireData, gasRuntime = gasRuntime, baseline = baseline,
            cvtThermalSnapshot = cvtThermalSnapshot, monthlyCvtStats = monthlyCvtStats,
            batteryMinV = batteryMinV, batteryMaxV = batteryMaxV, vacuumIdleSum = vacuumIdleSum,
            vacuum2500Sum = vacuum2500Sum, readinessStatus = readinessStatus,
            autoPowerBalanceState = autoPowerBalanceState, crankResult = crankResult,
            isRunningCrankTest = isRunningCrankTest, ecuTrimStatus = ecuTrimStatus,
            absData = absData, srsData = srsData, bcmData = bcmData,
            bcmSnapshotA = bcmSnapshotA, bcmBitDiffs = bcmBitDiffs,
            extraModuleProbes = extraModuleProbes, extraModuleDetail = extraModuleDetail,
            isScanningExtraModules = isScanningExtraModules, latestHealthCheck = latestHealthCheck,
            healthHistory = healthHistory, isRunningHealthCheck = isRunningHealthCheck,
            busScanResult = busScanResult, isScanningBus = isScanningBus,
            levelizerTarget = levelizerTarget, levelizerSnapshot = levelizerSnapshot,
            levelizerChannels = levelizerChannels,
            levelizerBaselineBytes = levelizerBaselineBytes,
            isPollingLevelizer = isPollingLevelizer,
            isInitializingLevelizer = isInitializingLevelizer,
            levelizerInitResult = levelizerInitResult,
            gasTune = gasTune, lastReportPath = lastReportPath,
            gasBudget = gasBudget, tuneComparison = tuneComparison,
            liveFuelMapBins = liveFuelMapBins,
            ecmVvtDebugHex = ecmVvtDebugHex,
            allDtcs = allDtcs, isDtcScanning = isDtcScanning, dtcHistory = dtcHistory,
            dtcScanReport = dtcScanReport, freezeFrame = freezeFrame, ecuIdInfo = ecuIdInfo,
            pairedDevices = pairedDevices, backgroundModeEnabled = backgroundModeEnabled,
            isRecordingCsv = isRecordingCsv, csvSampleCount = csvSampleCount,
            logSessions = logSessions, logSeries = logSeries, accelState = accelState,
            terminalLines = terminalLines, elmVersionText = elmVersionText,
            userBaselines = userBaselines, isReconnecting = isReconnecting
        )
    }
    } // CompositionLocalProvider
}

/**
 * Wraps paid features. The caller passes the current license status and activation progress, so
 * the gate re-evaluates each time those values recompose.
 */
@Composable
internal fun ProGate(
    licenseStatus: LicenseCodec.LicenseStatus,
    isActivatingOnline: Boolean,
    onBack: () -> Unit,
    viewModel: DiagnosticViewModel,
    content: @Composable () -> Unit
) {
    // The only check. Whatever isAllowed reports decides between the real content and the
    // activation screen, with no caching here.
    if (licenseStatus.isAllowed) {
        content()
    } else {
        // Back navigation is always offered, so a user can leave a gated screen without
        // activating. The activation callbacks only call the ViewModel; the switch to content
        // happens when a new licenseStatus with isAllowed set reaches this composable.
        ActivationScreen(
            licenseStatus = licenseStatus,
            canNavigateBack = true,
            isActivatingOnline = isActivatingOnline,
            onBack = onBack,
            onActivateKey = { key -> viewModel.activateLicenseKey(key) },
            onActivateOnline = { serial, url -> viewModel.activateOnlineSerial(serial, url) },
            onCopyNotice = { msg -> viewModel.showStatusMessage(msg) }
        )
    }
}
