/*
 * Orders GasTuneSnapshot instances ascending by savedAt, so earlier saves sort before later ones.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.GasTuneSnapshot

/**
 * Sorts by savedAt, oldest first.
 */
class GasTuneSnapshotSavedAtComparator : Comparator<GasTuneSnapshot> {
    /**
     * Returns negative when a's savedAt is smaller, zero when both are equal, and positive
     * otherwise.
     */
    override fun compare(a: GasTuneSnapshot, b: GasTuneSnapshot): Int =
        compareValues(a.savedAt, b.savedAt)
}
