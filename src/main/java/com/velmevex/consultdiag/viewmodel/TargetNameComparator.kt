/*
 * Orders targets by the natural ordering of their names; targets with equal names compare as 0.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.protocol.GasAdapterTarget

internal class TargetNameComparator : Comparator<GasAdapterTarget> {
    override fun compare(a: GasAdapterTarget, b: GasAdapterTarget): Int =
        compareValues(a.name, b.name)
}
