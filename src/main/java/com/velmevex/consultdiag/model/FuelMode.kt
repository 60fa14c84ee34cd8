/*
 * Lists fuel modes, each with a full Russian label and a short tag; UNKNOWN uses a dash as its
 * tag.
 */
package com.velmevex.consultdiag.model

enum class FuelMode(val labelRu: String, val shortRu: String) {
    UNKNOWN("Не определён", "—"),
    PETROL("Бензин", "БЕНЗ"),
    GAS("Газ (ГБО)", "ГАЗ")
}
