/*
 * Preference key names that buildViews reads from the diag_widget file, one per widget field.
 */
package com.velmevex.consultdiag.widget

internal object Keys {
        const val STATUS = "status"
        const val CVT_TEMP = "cvt_temp"
        const val RPM = "rpm"
        const val SPEED = "speed"
        const val FUEL = "fuel"
        const val DTC = "dtc"
        const val UPDATED = "updated"
    }
