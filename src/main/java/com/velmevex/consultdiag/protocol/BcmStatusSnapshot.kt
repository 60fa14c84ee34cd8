/*
 * Holds one decoded body-module status. Every field except trusted has a default, which the
 * decoder relies on when it rejects a reply.
 */
package com.velmevex.consultdiag.protocol

import com.velmevex.consultdiag.model.BcmDoorsState
import com.velmevex.consultdiag.model.BcmLightsState

data class BcmStatusSnapshot(
    val trusted: Boolean,
    val doors: BcmDoorsState = BcmDoorsState(),
    val lights: BcmLightsState = BcmLightsState(),
    val ignitionState: String = "—",
    val keyFobDetected: Boolean = false
)
