/*
 * Lists the supported adapter transports, including an offline demo simulator, each with a label
 * for display.
 */
package com.velmevex.consultdiag.model

enum class ConnectionType(val displayName: String) {
    BLUETOOTH_CLASSIC("Bluetooth Classic (SPP)"),
    BLUETOOTH_LE("Bluetooth LE (BLE)"),
    WIFI("Wi-Fi (TCP/IP)"),
    USB_OTG("USB-OTG (FTDI / CH340 / CP2102 / STN)"),
    SCANMATIK_USB("Scanmatik 2 / 2 Pro (USB-OTG)"),
    DEMO_SIMULATOR("Демо-симулятор (без авто)")
}
