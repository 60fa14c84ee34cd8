/*
 * Sends an empty cutout set; thrown exceptions land in the outer Result, the protocol's own
 * outcome in the inner one.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.protocol.NissanConsultProtocol

internal suspend fun clearCylinderCutout(
    protocol: NissanConsultProtocol,
    profile: VehicleProfile,
): Result<Result<Int>> =
    runCatching {
        protocol.setCylinderCutout(profile, emptySet())
    }
