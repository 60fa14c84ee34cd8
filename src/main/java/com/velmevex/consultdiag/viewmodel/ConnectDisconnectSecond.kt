/*
 * Disconnects the transport inside runCatching, returning any thrown error as a failed Result
 * instead of throwing.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.ElmTransport

private class ConnectDisconnectSecond(
    private val transport: ElmTransport,
) {
    suspend fun run(): Result<Unit> =
        runCatching {
            transport.disconnect()
        }
}
