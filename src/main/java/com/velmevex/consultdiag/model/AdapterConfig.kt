/*
 * Immutable adapter connection settings; every field has a default, so AdapterConfig() is usable
 * as-is with Bluetooth Classic selected.
 */
package com.velmevex.consultdiag.model

data class AdapterConfig(
    val connectionType: ConnectionType = ConnectionType.BLUETOOTH_CLASSIC,
    val btDeviceName: String = "DIYER_diag",
    val btDeviceAddress: String = "",
    val wifiHost: String = "192.168.0.10",
    val wifiPort: Int = 35000,
    val autoReconnect: Boolean = false,
    val usbBaudRate: Int = 38400
)
