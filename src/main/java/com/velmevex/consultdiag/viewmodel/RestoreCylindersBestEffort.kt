package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Best-effort reset of all cylinders to ON.
 * Wraps the cutout result, which is null when the 5 s timeout expires.
 */
internal suspend fun restoreCylindersBestEffort(
    protocol: NissanConsultProtocol,
    profile: VehicleProfile
) = runCatching {
    // A timeout yields null instead of throwing. Other exceptions become a failed outer Result.
    withTimeoutOrNull(5_000) {
        protocol.setCylinderCutout(profile, emptySet())
    }
}
