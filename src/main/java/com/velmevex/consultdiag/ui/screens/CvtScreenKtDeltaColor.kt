package com.velmevex.consultdiag.ui.screens

import androidx.compose.ui.graphics.Color

import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.warningAmber

import kotlin.math.abs

/** Red beyond twice the warning limit, amber beyond the limit, green otherwise. */
internal object CvtScreenKtDeltaColor : (Double, Double) -> Color {
    /**
     * abs makes negative deltas colour like positive ones, and strict > keeps exactly-at-limit
     * green: warn 5 gives -12 red, 7 amber, 5 green.
     */
    override fun invoke(value: Double, warn: Double): Color =
        if (abs(value) > 2 * warn) dangerRed else if (abs(value) > warn) warningAmber else statusGreen
}
