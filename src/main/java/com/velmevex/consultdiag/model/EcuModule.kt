/*
 * Lists five modules, each with a short name, a Russian title and default transmit and receive
 * header strings.
 */
package com.velmevex.consultdiag.model

enum class EcuModule(
    val shortName: String,
    val titleRu: String,
    val defaultTxHeader: String,
    val defaultRxHeader: String
) {
    ECM("ECM", "Двигатель (ECM)", "7E0", "7E8"),
    CVT("CVT", "Вариатор (TCM/CVT)", "7E1", "7E9"),
    /**
     * From ABS on, the receive header is the transmit header plus 0x20 in hex (740 to 760), unlike
     * the +8 of ECM and CVT (7E0 to 7E8).
     */
    ABS("ABS", "Тормоза (ABS/VDC)", "740", "760"),
    SRS("SRS", "Подушки (SRS Airbag)", "752", "772"),
    BCM("BCM", "Блок комфорта (BCM)", "745", "765")
}
