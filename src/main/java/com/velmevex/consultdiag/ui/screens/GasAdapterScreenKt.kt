package com.velmevex.consultdiag.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velmevex.consultdiag.protocol.GasAdapterKind
import com.velmevex.consultdiag.protocol.GasAdapterTarget
import com.velmevex.consultdiag.protocol.GasEcuReading
import com.velmevex.consultdiag.viewmodel.GasAdapterViewModel

// Accessors for the state observed by the gas adapter screen.

private fun readDevices(devices: State<List<GasAdapterTarget>>): List<GasAdapterTarget> {
    // Reading value during composition subscribes the caller, so it recomposes when this state
    // changes.
    return devices.value
}

private fun readKind(kind: State<GasAdapterKind>): GasAdapterKind {
    return kind.value
}

private fun readStatus(status: State<String>): String {
    return status.value
}

private fun readConnected(connected: State<Boolean>): Boolean {
    return connected.value
}

private fun readBusy(busy: State<Boolean>): Boolean {
    return busy.value
}

private fun readLog(log: State<List<String>>): List<String> {
    return log.value
}

private fun readReading(reading: State<GasEcuReading>): GasEcuReading {
    return reading.value
}

private fun readErrorStatus(errorStatus: State<String>): String {
    return errorStatus.value
}

private fun readFrameCount(frameCount: State<Int>): Int {
    return frameCount.value
}

private fun readLastFrame(lastFrame: State<String>): String {
    return lastFrame.value
}

private fun readAutoPoll(autoPoll: State<Boolean>): Boolean {
    return autoPoll.value
}

private fun readSppChannel(sppChannel: State<Int>): Int {
    return sppChannel.value
}

private fun readHexInput(hexInput: MutableState<String>): String {
    return hexInput.value
}

private fun writeHexInput(hexInput: MutableState<String>, value: String) {
    // Writing value recomposes every reader of hexInput.
    hexInput.value = value
}

private fun readConfirmClearDtcs(confirmClearDtcs: MutableState<Boolean>): Boolean {
    return confirmClearDtcs.value
}

private fun writeConfirmClearDtcs(confirmClearDtcs: MutableState<Boolean>, value: Boolean) {
    confirmClearDtcs.value = value
}

// Actions wired to the gas adapter controls.

private fun sendHexFromInput(
    viewModel: GasAdapterViewModel,
    hexInput: MutableState<String>
) {
    // Raw field text goes to sendHex unchanged, and the field is not cleared, so the same frame
    // can be resent.
    viewModel.sendHex(hexInput.value)
}

private fun clearGasDtcsConfirmed(
    viewModel: GasAdapterViewModel,
    confirmClearDtcs: MutableState<Boolean>
) {
    // The flag is cleared before the request so the confirmation closes even if clearGasDtcs
    // throws, and each further clear needs a fresh confirmation.
    confirmClearDtcs.value = false
    viewModel.clearGasDtcs()
}
