package com.velmevex.consultdiag.data

import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile

/**
 * Persisted snapshot of adapter config, vehicle profile, app settings and an optional baseline.
 */
data class PersistedState(
    val adapterConfig: AdapterConfig = AdapterConfig(),
    val vehicleProfile: VehicleProfile = VehiclePresets.teanaJ32Vq25,
    val appSettings: AppSettings = AppSettings(),
    val baseline: BaselineSnapshot? = null,
)
