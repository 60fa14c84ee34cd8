/*
 * Immutable snapshot of body-control light flags and a wiper mode text; a default instance reports
 * everything off.
 */
package com.velmevex.consultdiag.model

data class BcmLightsState(
    val lowBeam: Boolean = false,
    val highBeam: Boolean = false,
    val fogLights: Boolean = false,
    val turnLeft: Boolean = false,
    val turnRight: Boolean = false,
    val hazard: Boolean = false,
    val interiorLight: Boolean = false,
    val rearDefogger: Boolean = false,
    val wipersMode: String = "Выкл"
)
