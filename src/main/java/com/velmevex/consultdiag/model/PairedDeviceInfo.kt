/*
 * Holds a device's name and address, and whether it is the preferred OBD device.
 */
package com.velmevex.consultdiag.model

data class PairedDeviceInfo(
    val name: String,
    val address: String,
    val isPreferredObd: Boolean
)
