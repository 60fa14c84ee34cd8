/*
 * Builds the navigation destination for the monthly CVT statistics. On each recomposition it reads
 * the current license status and online-activation flag, then passes them to ProGate with a back
 * action and the stats content as a trailing lambda. The CVT polling focus and the monthly records
 * are read only inside that lambda, not for the gate around it.
 */
package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.CvtMonthlyStatsTracker
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.CvtMonthlyStatsScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Destination content for the monthly CVT statistics, shown behind the Pro license gate. */
internal fun ProGateContent(
    navController: NavHostController,
    viewModel: DiagnosticViewModel,
    licenseStatusState: State<LicenseCodec.LicenseStatus>,
    isActivatingOnlineState: State<Boolean>,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    monthlyCvtStatsState: State<List<CvtMonthlyStatsTracker.MonthlyRecord>>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val licenseStatus = licenseStatusState.value
    val isActivating = isActivatingOnlineState.value
    val onBack: () -> Unit = { navController.popBackStack() }
    ProGate(
        licenseStatus,
        isActivating,
        onBack,
        viewModel
    ) {
        // Called inside the gated block so the CVT polling focus is tied to the stats content
        // rather than to the gate.
        FocusEffect(viewModel, PollingFocus.CVT)
        // Reading the State's value here makes this block recompose when the monthly records
        // change.
        val monthlyCvtStats = monthlyCvtStatsState.value
        val onBack: () -> Unit = { navController.popBackStack() }
        // Clearing is delegated to the view model, since this block keeps no copy of the records
        // of its own.
        val onClear: () -> Unit = { viewModel.clearMonthlyCvtStats() }
        CvtMonthlyStatsScreen(monthlyCvtStats, connectionStatus, batteryVoltage, isDemoMode, onBack, onClear)
    }
}
