package com.velmevex.consultdiag.protocol

/** Тип канала связи с газовым (ГБО) адаптером. */
enum class GasAdapterKind(val labelRu: String) {
    BT_CLASSIC("Bluetooth SPP"),
    BLE("Bluetooth LE"),
}
