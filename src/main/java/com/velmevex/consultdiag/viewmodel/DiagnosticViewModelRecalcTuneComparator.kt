package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.GasTuneSnapshot

/**
 * Sorts by savedAt, oldest first. Any element that is not a GasTuneSnapshot throws
 * ClassCastException.
 */
class DiagnosticViewModelRecalcTuneComparator<T>() : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as GasTuneSnapshot).savedAt, (b as GasTuneSnapshot).savedAt)
}
