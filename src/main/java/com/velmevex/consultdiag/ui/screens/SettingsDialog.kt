package com.velmevex.consultdiag.ui.screens

/**
 * Used by SettingsScreen; NONE lets state hold a non-null value.
 */
internal enum class SettingsDialog { NONE, ADAPTER, VEHICLE, PROTOCOL_HEADERS, INTERFACE, UNITS, FUEL, TILES }
