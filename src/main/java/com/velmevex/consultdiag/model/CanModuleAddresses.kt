/*
 * Maps each diagnostic module to its CAN request and response identifiers, kept as hex strings
 * whose defaults any instance may override.
 */
package com.velmevex.consultdiag.model

data class CanModuleAddresses(
    val ecmTx: String = "7E0",
    val ecmRx: String = "7E8",
    val cvtTx: String = "7E1",
    val cvtRx: String = "7E9",
    val absTx: String = "740",
    val absRx: String = "760",
    val srsTx: String = "752",
    val srsRx: String = "772",
    val bcmTx: String = "745",
    val bcmRx: String = "765"
) {
    /**
     * The when has no else branch, so a new EcuModule case must be mapped here and in rxFor before
     * it compiles.
     */
    fun txFor(module: EcuModule): String = when (module) {
        EcuModule.ECM -> ecmTx
        EcuModule.CVT -> cvtTx
        EcuModule.ABS -> absTx
        EcuModule.SRS -> srsTx
        EcuModule.BCM -> bcmTx
    }
    fun rxFor(module: EcuModule): String = when (module) {
        EcuModule.ECM -> ecmRx
        EcuModule.CVT -> cvtRx
        EcuModule.ABS -> absRx
        EcuModule.SRS -> srsRx
        EcuModule.BCM -> bcmRx
    }
}
