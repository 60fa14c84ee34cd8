package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.GasRefuel

/**
 * Упорядочивает заправки по времени, от старых к новым.
 */
internal class GasRefuelTimestampComparator : Comparator<GasRefuel> {
    /**
     * Equal timestamps give 0, so stable sorts keep their input order.
     */
    override fun compare(a: GasRefuel, b: GasRefuel): Int = compareValues(a.timestamp, b.timestamp)
}
