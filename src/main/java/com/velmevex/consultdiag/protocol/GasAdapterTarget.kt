package com.velmevex.consultdiag.protocol

/** Сопряжённое Bluetooth-устройство, выбранное как газовый адаптер. */
data class GasAdapterTarget(
    val name: String,
    val address: String,
    val kind: GasAdapterKind,
)
