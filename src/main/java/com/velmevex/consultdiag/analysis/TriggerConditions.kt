/*
 * Supplies the preset conditions for TriggerLogEngine. Each preset pairs a sensor id with a strict
 * comparison against a fixed threshold.
 */
package com.velmevex.consultdiag.analysis

/** Пресеты запускателей записи TriggerLogEngine — отклонения от нормы. */
object TriggerConditions {
    /**
     * Order matters, because check returns the first crossed condition. Lean and rich share
     * ltft_b1 with opposite comparators and bounds, so at most one can cross: 16.0 crosses lean
     * only, and any value from -15.0 to 15.0 crosses neither. An exact threshold such as 105.0
     * does not cross.
     */
    val presets: List<TriggerCondition> = listOf(
        TriggerCondition(
            id = "cvt_overheat",
            sensorId = "cvt_temp",
            comparator = AlertComparator.ABOVE,
            threshold = 105.0,
            titleRu = "Перегрев вариатора (CVTF)",
        ),
        TriggerCondition(
            id = "engine_overheat",
            sensorId = "ect",
            comparator = AlertComparator.ABOVE,
            threshold = 108.0,
            titleRu = "Перегрев двигателя (ОЖ)",
        ),
        TriggerCondition(
            id = "lean",
            sensorId = "ltft_b1",
            comparator = AlertComparator.ABOVE,
            threshold = 15.0,
            titleRu = "Обеднение смеси (LTFT B1)",
        ),
        TriggerCondition(
            id = "rich",
            sensorId = "ltft_b1",
            comparator = AlertComparator.BELOW,
            threshold = -15.0,
            titleRu = "Обогащение смеси (LTFT B1)",
        ),
        TriggerCondition(
            id = "misfire",
            sensorId = "misfires",
            comparator = AlertComparator.ABOVE,
            threshold = 5.0,
            titleRu = "Пропуски зажигания",
        ),
    )
}
