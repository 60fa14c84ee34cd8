/*
 * Delegates to collectFrameStreams, suspending for as long as that collection runs.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.GasAdapterTransport

internal suspend fun GasAdapterViewModel.connectCollectFrames(
    transport: GasAdapterTransport,
) {
    collectFrameStreams(transport)
}
