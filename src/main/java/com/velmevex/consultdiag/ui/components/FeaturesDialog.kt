package com.velmevex.consultdiag.ui.components

/**
 * The dialog SettingsFeaturesSection has open; NONE means none.
 */
internal enum class FeaturesDialog { NONE, ALERTS, MAINTENANCE, PDF, CRASH }
