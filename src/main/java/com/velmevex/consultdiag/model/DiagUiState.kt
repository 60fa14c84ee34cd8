/*
 * Holds one immutable snapshot of everything the diagnostic screens show, from link status and
 * sensor readings to logging, trip and gas state. Every field has a default of an empty, zero or
 * disconnected value, so a no-argument constructor call gives a complete starting state.
 */
package com.velmevex.consultdiag.model

/**
 * As a data class, new states come from copy() changing only the named fields. Baseline is the
 * only nullable field and is null by default.
 */
data class DiagUiState(
    val connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val ecuConnected: Boolean = false,
    val isDemoMode: Boolean = false,
    val obdProtocolText: String = "—",
    val batteryVoltage: Double = 0.0,
    val sensors: List<SensorItem> = emptyList(),
    val cvtData: CvtData = CvtData(),
    val misfireData: MisfireData = MisfireData(),
    val absData: AbsData = AbsData(),
    val srsData: SrsData = SrsData(),
    val bcmData: BcmData = BcmData(),
    val allDtcs: List<DtcCode> = emptyList(),
    val isDtcScanning: Boolean = false,
    val freezeFrame: FreezeFrameData = FreezeFrameData(),
    val ecuIdInfo: EcuIdInfo = EcuIdInfo(),
    val terminalLines: List<TerminalLine> = emptyList(),
    val accelState: AccelerationState = AccelerationState(),
    val isRecordingCsv: Boolean = false,
    val csvSampleCount: Int = 0,
    val logSessions: List<LogSessionInfo> = emptyList(),
    val tripState: TripComputerState = TripComputerState(),
    val gasRuntime: GasRuntime = GasRuntime(),
    val gasTune: GasTuneState = GasTuneState(),
    val gasBudget: GasBudgetSummary = GasBudgetSummary(),
    val baseline: BaselineSnapshot? = null,
    val speedKmh: Int = 0,
)
