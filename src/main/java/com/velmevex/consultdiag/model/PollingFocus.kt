/*
 * Enumerates the areas polling can focus on, from NONE and DASHBOARD through the individual
 * systems.
 */
package com.velmevex.consultdiag.model

enum class PollingFocus {
    NONE, DASHBOARD,
    ALL_SENSORS, CVT, MISFIRES, LPG, ABS, SRS, BCM, ACCELERATION
}
