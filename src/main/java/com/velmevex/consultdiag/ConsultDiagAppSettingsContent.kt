/*
 * Binds the settings route to DiagnosticViewModel: invoke reads the State holders it was built
 * with, so the screen recomposes when any of them changes. It passes those values, plus plain
 * snapshot values, to SettingsScreen. Each action on that screen goes through a remembered lambda
 * to a matching view-model call or to the NavHostController. The PDF export callback turns a
 * template name string into a PdfTemplate before asking the view model for the file.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PairedDeviceInfo
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.ui.screens.SettingsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import java.io.File

/**
 * sensors, connectionStatus, batteryVoltage and isDemoMode are plain values fixed at construction,
 * unlike the State fields, so the screen shows new values for them only when a new instance is
 * built and invoked.
 */
internal class ConsultDiagAppSettingsContent(
    private val viewModel: DiagnosticViewModel,
    private val sensors: List<SensorItem>,
    private val connectionStatus: ConnectionStatus,
    private val batteryVoltage: Double,
    private val isDemoMode: Boolean,
    private val navController: NavHostController,
    private val adapterConfig: State<AdapterConfig>,
    private val vehicleProfile: State<VehicleProfile>,
    private val appSettings: State<AppSettings>,
    private val pairedDevices: State<List<PairedDeviceInfo>>,
    private val lastReportPath: State<String?>,
    private val backgroundModeEnabled: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Called on every composition of this route with PollingFocus.NONE, ahead of the state
        // reads below.
        FocusEffect(viewModel, PollingFocus.NONE)
        // Each delegated read subscribes this composition to its State, so a change to any of them
        // recomposes invoke with the new value.
        val adapterConfig by adapterConfig
        val vehicleProfile by vehicleProfile
        val appSettings by appSettings
        val pairedDevices by pairedDevices
        val lastReportPath by lastReportPath
        val backgroundModeEnabled by backgroundModeEnabled
        // Remembered against scope and viewModel, so the same function instance reaches
        // SettingsScreen until either changes. valueOf is case-sensitive and throws when no
        // constant matches, and runCatching absorbs that: "FULL" resolves directly, while "full"
        // ends up as PdfTemplate.FULL through the default.
        val resolveTemplateFile: (String) -> File? = remember(scope, viewModel) {
            { raw ->
            // Unknown template names fall back to the full report.
            val template = runCatching { DiagnosticViewModel.PdfTemplate.valueOf(raw) }
                .getOrDefault(DiagnosticViewModel.PdfTemplate.FULL)
            // The File? returned by exportPdfReport becomes the lambda's result, handed back to
            // SettingsScreen as the outcome of onExportPdfReport.
            viewModel.exportPdfReport(template)
            }
        }
        // Every callback is wrapped in remember keyed on navController or viewModel, so
        // recompositions reuse the same lambda instances while the key is unchanged. The two
        // navigation callbacks pop or push routes on navController, and the rest forward their
        // arguments unchanged to the view model.
        SettingsScreen(
            adapterConfig = adapterConfig,
            vehicleProfile = vehicleProfile,
            appSettings = appSettings,
            sensors = sensors,
            onExportPdfReport = resolveTemplateFile,
            pairedDevices = pairedDevices,
            connectionStatus = connectionStatus,
            batteryVoltage = batteryVoltage,
            isInDemoMode = isDemoMode,
            lastReportPath = lastReportPath,
            backgroundModeEnabled = backgroundModeEnabled,
            onNavigateBack = remember(navController) {
                { navController.popBackStack() }
            },
            onNavigate = remember(navController) {
                { route -> navController.navigate(route) }
            },
            onRefreshPairedDevices = remember(viewModel) {
                { viewModel.refreshPairedDevices() }
            },
            onUpdateAdapterConfig = remember(viewModel) {
                { cfg -> viewModel.updateAdapterConfig(cfg) }
            },
            onSelectVehicleProfile = remember(viewModel) {
                { p -> viewModel.selectVehicleProfile(p) }
            },
            onUpdateCanAddresses = remember(viewModel) {
                { addr -> viewModel.updateCanAddresses(addr) }
            },
            onUpdateAppSettings = remember(viewModel) {
                { st -> viewModel.updateAppSettings(st) }
            },
            onExportBackup = remember(viewModel) {
                { viewModel.exportBackup() }
            },
            onImportBackup = remember(viewModel) {
                { viewModel.importBackup() }
            },
            onExportSnapshotReport = remember(viewModel) {
                { viewModel.exportSnapshotReport() }
            },
            onSetBackgroundMode = remember(viewModel) {
                { enabled, overlay -> viewModel.setBackgroundMode(enabled, overlay) }
            },
            onSelectAppLanguage = remember(viewModel) {
                { language -> viewModel.setAppLanguage(language) }
            },
        )
    }
}
