package com.velmevex.consultdiag.ui.screens

import androidx.compose.runtime.Composer
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.SrsData
import com.velmevex.consultdiag.model.VehicleProfile

/**
 * Captures every argument so srsScreenContent can be rerun later with identical values.
 */
class SrsScreenLambda2(
    val data: SrsData,
    val profile: VehicleProfile,
    val status: ConnectionStatus,
    val value: Double,
    val enabled: Boolean,
    val action0: () -> Unit,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val changed: Int,
    val changed1: Int
) : (Composer?, Int) -> Unit {
    /**
     * Only composer and force vary per call; changed and changed1 stay fixed.
     */
    override fun invoke(composer: Composer?, force: Int) {
        srsScreenContent(
            data,
            profile,
            status,
            value,
            enabled,
            action0,
            action1,
            action2,
            action3,
            action4,
            action5,
            changed,
            changed1,
            composer,
            force
        )
    }
}
