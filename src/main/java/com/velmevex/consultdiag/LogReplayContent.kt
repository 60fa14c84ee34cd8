package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.LogSessionInfo
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.LogReplayScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Destination content for the log replay screen; polling is paused while it is shown. */
internal fun LogReplayContent(
    viewModel: DiagnosticViewModel,
    logSessions: List<LogSessionInfo>,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    FocusEffect(viewModel, PollingFocus.NONE)
    val logsDir = remember { viewModel.logsDirectory() }
    val onBack: () -> Unit = { navController.popBackStack() }
    LogReplayScreen(logSessions, logsDir, onBack)
}
