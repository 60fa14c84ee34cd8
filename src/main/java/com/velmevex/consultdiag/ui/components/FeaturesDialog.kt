package com.velmevex.consultdiag.ui.components

/**
 * Private, so these values can only be used inside this file.
 */
private enum class FeaturesDialog { NONE, ALERTS, MAINTENANCE, PDF, CRASH }
