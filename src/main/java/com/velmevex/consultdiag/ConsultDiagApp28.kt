package com.velmevex.consultdiag

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.PollingFocus
import com.velmevex.consultdiag.ui.screens.SymptomTreeScreen
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

/** Content of the symptom tree route. */
internal class ConsultDiagApp28(
    private val viewModel: DiagnosticViewModel,
    private val navController: NavHostController,
    private val connectionStatus: ConnectionStatus,
    private val isDemoMode: Boolean
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FocusEffect(viewModel, PollingFocus.NONE)
        SymptomTreeScreen(
            onBack = { navController.popBackStack() },
            onOpenRoute = { route ->
                navController.navigate(route) { launchSingleTop = true }
            },
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )
    }
}
