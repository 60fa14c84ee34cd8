/*
 * Catalogues Jatco CVT generations with a label, a deterioration ceiling and a UDS flag.
 */
package com.velmevex.consultdiag.model

enum class CvtGeneration(
    val displayName: String,
    val maxDeterioration: Int,
    val usesUds: Boolean  // JF016/JF017 используют UDS (ISO 14229)
) {
    /**
     * All five generations share the ceiling 210_000; only JF016E and JF017E set usesUds.
     */
    JF011E("Jatco JF011E (RE0F10A)", 210_000, false),
    JF010E("Jatco JF010E (RE0F09A)", 210_000, false),
    JF015E("Jatco JF015E (RE0F11A)", 210_000, false),
    JF016E("Jatco JF016E (RE0F10D)", 210_000, true),
    JF017E("Jatco JF017E (RE0F10E)", 210_000, true)
}
