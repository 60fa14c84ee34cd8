/*
 * Disconnects the transport, swallowing anything it throws so the caller carries on.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.GasAdapterTransport

internal suspend fun GasAdapterViewModel.disconnectActiveTransport(transport: GasAdapterTransport) {
    runCatching { transport.disconnect() }
}
