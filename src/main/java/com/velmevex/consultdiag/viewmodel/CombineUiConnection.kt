/*
 * Packs the five connection values into one UiConnection, passing them by position in this order.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.ConnectionStatus

internal fun combineUiConnection(
    status: ConnectionStatus,
    ecu: Boolean,
    demo: Boolean,
    proto: String,
    volt: Double,
): UiConnection = UiConnection(status, ecu, demo, proto, volt)
