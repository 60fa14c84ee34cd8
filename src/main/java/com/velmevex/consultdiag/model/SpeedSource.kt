/*
 * Where a speed reading comes from, each with a Russian label.
 */
package com.velmevex.consultdiag.model

enum class SpeedSource(val labelRu: String) {
    ECM("ЭБУ двигателя (ECM)"),
    CVT("Датчик вариатора (CVT)"),
    ABS("Система ABS")
}
