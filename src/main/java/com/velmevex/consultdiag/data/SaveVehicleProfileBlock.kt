package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.MutablePreferences
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ABS_RX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ABS_TX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.BCM_RX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.BCM_TX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.CVT_RX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.CVT_TX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ECM_RX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ECM_TX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.PROFILE_ID
import com.velmevex.consultdiag.data.SettingsRepository.Keys.SRS_RX
import com.velmevex.consultdiag.data.SettingsRepository.Keys.SRS_TX
import com.velmevex.consultdiag.model.VehicleProfile

internal class SaveVehicleProfileBlock(
    private val profile: VehicleProfile,
) : suspend (MutablePreferences) -> Unit {
    /**
     * All eleven keys are written in this one block, so the profile id and its addresses are saved
     * together. Each module has a TX and RX address pair, for example ECM_TX with ECM_RX.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        // The id is stored next to the addresses it was saved with. The addresses are written as
        // they are and are not looked up from the id.
        prefs[PROFILE_ID]  = profile.id
        prefs[ECM_TX]      = profile.addresses.ecmTx
        prefs[ECM_RX]      = profile.addresses.ecmRx
        prefs[CVT_TX]      = profile.addresses.cvtTx
        prefs[CVT_RX]      = profile.addresses.cvtRx
        prefs[ABS_TX]      = profile.addresses.absTx
        prefs[ABS_RX]      = profile.addresses.absRx
        prefs[SRS_TX]      = profile.addresses.srsTx
        prefs[SRS_RX]      = profile.addresses.srsRx
        prefs[BCM_TX]      = profile.addresses.bcmTx
        prefs[BCM_RX]      = profile.addresses.bcmRx
    }
}
