package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.ActivationScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Destination content for license activation; polling is paused while it is shown. */
internal fun ActivationContent(
    viewModel: DiagnosticViewModel,
    navController: NavHostController,
    licenseStatusState: State<LicenseCodec.LicenseStatus>,
    isActivatingOnlineState: State<Boolean>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FocusEffect(viewModel, PollingFocus.NONE)
    val licenseStatus = licenseStatusState.value
    val isActivating = isActivatingOnlineState.value
    val onBack: () -> Unit = { navController.popBackStack() }
    val onActivate: (String) -> Unit = { key: String -> viewModel.activateLicenseKey(key) }
    val onActivateOnline: (String, String) -> Unit = { serial: String, url: String ->
        viewModel.activateOnlineSerial(serial, url)
    }
    val onReturnStatus: (String) -> Unit = { msg: String -> viewModel.showStatusMessage(msg) }
    ActivationScreen(
        licenseStatus, true, isActivating, onBack, onActivate, onActivateOnline, onReturnStatus
    )
}
