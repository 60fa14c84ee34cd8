package com.velmevex.consultdiag.ui.screens

/**
 * Private to this file; NONE lets state hold a non-null value.
 */
private enum class SettingsDialog { NONE, ADAPTER, VEHICLE, PROTOCOL_HEADERS, INTERFACE, UNITS, FUEL, TILES }
