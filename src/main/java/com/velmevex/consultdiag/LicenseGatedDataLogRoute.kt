/*
 * Puts the data-log destination behind ProGate and, once the gate composes its content, wires CSV
 * recording, saved log sessions and chart series to the view model. The licence status, the
 * online-activation flag and the loaded series are held as Compose State and read through value,
 * so their changes reach the gate and the screen. The remaining values are captured when the route
 * is built. Inside the gate, the polling focus is set to all sensors before DataLogScreen is
 * built.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.LogSeries
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.DataLogScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

internal class LicenseGatedDataLogRoute(
    private val navController: NavHostController,
    private val viewModel: DiagnosticViewModel,
    private val licenseStatus: State<LicenseCodec.LicenseStatus>,
    private val isActivatingOnline: State<Boolean>,
    private val isRecordingCsv: Boolean,
    private val csvSampleCount: Int,
    private val logSessions: List<LogSessionInfo>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val onRequestBluetoothConnect: () -> Unit,
    private val logSeries: State<LogSeries?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This back callback is remembered outside the gated content and handed to ProGate itself,
        // so it exists even when the gate never runs its content lambda.
        val onGateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The data log screen is only shown once the licence gate lets it through.
        ProGate(licenseStatus.value, isActivatingOnline.value, onGateBack, viewModel) {
            // Everything from here down runs only when ProGate invokes this content lambda, so the
            // focus change and the inner callbacks depend on the gate letting the screen through.
            FocusEffect(viewModel, PollingFocus.ALL_SENSORS)
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            val onReconnect: () -> Unit = remember(viewModel) { { viewModel.connect(true) } }
            val onToggleCsv: () -> Unit = remember(viewModel) { { viewModel.toggleCsvRecording() } }
            // Sessions are identified by their path string, which is forwarded unchanged to the
            // view model.
            val onDeleteSession: (String) -> Unit = remember(viewModel) { { path -> viewModel.deleteLogSession(path) } }
            // Loading a series takes a session path and a column name, in that order, and passes
            // both straight to loadLogSeries.
            val onLoadSeries: (String, String) -> Unit = remember(viewModel) {
                { path, column -> viewModel.loadLogSeries(path, column) }
            }
            val onClearSeries: () -> Unit = remember(viewModel) { { viewModel.clearLogSeries() } }
            DataLogScreen(
                isRecordingCsv,
                csvSampleCount,
                logSessions,
                connectionStatus,
                batteryVoltage,
                isDemoMode,
                onBack,
                onRequestBluetoothConnect,
                onReconnect,
                onToggleCsv,
                onDeleteSession,
                logSeries.value,
                onLoadSeries,
                onClearSeries,
            )
        }
    }
}
