/*
 * Shows the Levelizer test screen behind a license gate, as a composable route. Invoking it reads
 * the license state and hands it to ProGate. Inside the gated content it sets the polling focus,
 * reads every Levelizer state holder, and passes the plain values to LevelizerScreen. Each user
 * action on the screen is forwarded as a lambda to a matching DiagnosticViewModel call, so the
 * route keeps no state of its own.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LevelizerAnalyzer
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.protocol.FullBusScanResult
import com.velmevex.consultdiag.protocol.LevelizerSnapshot
import com.velmevex.consultdiag.ui.screens.LevelizerScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/**
 * Levelizer test route content, wrapped in a ProGate.
 *
 * Reads the Levelizer ViewModel state, clears the polling focus and
 * wires the screen's command callbacks to the ViewModel.
 */
internal class LevelizerProGateRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val busScanResult: State<FullBusScanResult?>,
    private val isScanningBus: State<Boolean>,
    private val levelizerTarget: State<DiagnosticViewModel.LevelizerTargetConfig?>,
    private val levelizerSnapshot: State<LevelizerSnapshot?>,
    private val levelizerChannels: State<List<LevelizerAnalyzer.ChannelReading>>,
    private val levelizerBaselineBytes: State<ByteArray?>,
    private val isPollingLevelizer: State<Boolean>,
    private val isInitializingLevelizer: State<Boolean>,
    private val levelizerInitResult: State<String?>,
) {
    /**
     * The operator form lets the route be called like a function with the animation scope and
     * back-stack entry, though neither is read in the body.
     */
    @Suppress("UNUSED_VARIABLE", "UNUSED_EXPRESSION")
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The license values are read at the route level, so ProGate receives plain values, and a
        // change in either state recomposes this route.
        val licenseStatus2 = licenseStatus.value
        val isActivatingOnline2 = isActivatingOnline.value
        // One back lambda is shared by ProGate and the screen, so both back actions pop the same
        // navigation entry.
        val onLevelizerBack: () -> Unit = { navController.popBackStack() }
        ProGate(
            licenseStatus = licenseStatus2,
            isActivatingOnline = isActivatingOnline2,
            onBack = onLevelizerBack,
            viewModel = viewModel
        ) {
            // This sits inside the gated content, so the focus is set only when ProGate composes
            // that content.
            FocusEffect(viewModel, PollingFocus.NONE)
            // Reading each State.value inside the content subscribes it to those holders, so any
            // change recomposes the screen with fresh values.
            val busScanResult2 = busScanResult.value
            val isScanningBus2 = isScanningBus.value
            val levelizerTarget2 = levelizerTarget.value
            val levelizerSnapshot2 = levelizerSnapshot.value
            val levelizerChannels2 = levelizerChannels.value
            val levelizerBaselineBytes2 = levelizerBaselineBytes.value
            val isPollingLevelizer2 = isPollingLevelizer.value
            val isInitializingLevelizer2 = isInitializingLevelizer.value
            val levelizerInitResult2 = levelizerInitResult.value
            // The screen gets only whether baseline bytes exist, derived from their nullness, not
            // the bytes themselves. Connecting differs by path: onConnect uses the Bluetooth
            // request passed in from outside, while onConnectDemo calls the ViewModel with isDemo
            // = true. onSelectTarget renames the two CAN arguments to the ViewModel's header
            // parameters in positional order.
            LevelizerScreen(
                busScanResult = busScanResult2,
                isScanningBus = isScanningBus2,
                target = levelizerTarget2,
                snapshot = levelizerSnapshot2,
                channels = levelizerChannels2,
                hasBaseline = levelizerBaselineBytes2 != null,
                isPolling = isPollingLevelizer2,
                isInitializing = isInitializingLevelizer2,
                initResult = levelizerInitResult2,
                connectionStatus = connectionStatus,
                batteryVoltage = batteryVoltage,
                isDemoMode = isDemoMode,
                onBack = onLevelizerBack,
                onConnect = onRequestBluetoothConnect,
                onConnectDemo = { viewModel.connect(isDemo = true) },
                onRunFullBusScan = { includeKLine -> viewModel.runFullBusScan(includeKLine) },
                onSelectTarget = { isKLine, ecuCan1, ecuCan2, label ->
                    viewModel.selectLevelizerTarget(
                        isKLine = isKLine,
                        ecuCan1Header = ecuCan1,
                        ecuCan2Header = ecuCan2,
                        ecuLabel = label
                    )
                },
                onReadOnce = { viewModel.readLevelizerOnce() },
                onCaptureBaseline = { viewModel.captureLevelizerBaseline() },
                onRunShakeSweep = { viewModel.runLevelizerShakeSweep() },
                onClearDtcs = { viewModel.clearLevelizerDtcs() },
                onInitializeSensor = { cmd -> viewModel.initializeLevelizerSensor(cmd) }
            )
        }
    }
}
