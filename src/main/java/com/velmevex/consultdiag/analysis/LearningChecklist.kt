package com.velmevex.consultdiag.analysis

/**
 * Pre-flight gate for IAVL learning.
 *
 * Criteria:
 * - Coolant temperature 70..100 °C
 * - Battery at least 12.9 V
 * - Vehicle speed at most 1 km/h
 * - Engine 500..1150 rpm
 * - Pedal released: TPS at most 3 % (unknown TPS does not block)
 */
object LearningChecklist {

    data class ConditionCheck(
        val id: String,
        val titleRu: String,
        val actualText: String,
        val passed: Boolean,
    )

    data class ReadinessSummary(
        val checks: List<ConditionCheck>,
        val allReady: Boolean,
    )

    /**
     * @param ectC coolant °C
     * @param batteryV battery voltage
     * @param rpm engine rpm
     * @param speedKmh vehicle speed
     * @param tpsPct throttle pedal percent (null = unknown — does not block)
     */
    fun evaluateIavl(
        ectC: Double?,
        batteryV: Double,
        rpm: Int,
        speedKmh: Int,
        tpsPct: Double?,
    ): ReadinessSummary {
        /**
         * Null coolant temperature fails. Both bounds are inclusive. The shown text rounds to
         * whole degrees, so 69.6 °C displays as "70 °C" yet fails.
         */
        val ectOk = ectC != null && ectC in 70.0..100.0
        val battOk = batteryV >= 12.9
        /**
         * Allows 1 km/h rather than strictly 0, tolerating sensor jitter while stopped.
         */
        val speedOk = speedKmh <= 1
        /**
         * Inclusive range: 500 and 1150 rpm both pass.
         */
        val rpmOk = rpm in 500..1150
        /**
         * Unknown TPS passes, unlike unknown coolant temperature, so missing throttle data alone
         * never blocks readiness.
         */
        val tpsOk = tpsPct == null || tpsPct <= 3.0

        val checks = listOf(
            ConditionCheck(
                id = "ect",
                titleRu = "Температура ОЖ 70–100 °C",
                actualText = ectC?.let { "%.0f °C".format(it) } ?: "нет данных",
                passed = ectOk,
            ),
            ConditionCheck(
                id = "batt",
                titleRu = "Напряжение АКБ ≥ 12.9 В",
                actualText = "%.2f В".format(batteryV),
                passed = battOk,
            ),
            ConditionCheck(
                id = "speed",
                titleRu = "Автомобиль полностью стоит (0 км/ч, P/N)",
                actualText = "${speedKmh} км/ч",
                passed = speedOk,
            ),
            ConditionCheck(
                id = "rpm",
                titleRu = "Двигатель на ХХ (500–1150 об/мин)",
                actualText = "$rpm об/мин",
                passed = rpmOk,
            ),
            ConditionCheck(
                id = "tps",
                titleRu = "Педаль газа отпущена (TPS ≤ 3 %)",
                actualText = tpsPct?.let { "%.1f %%".format(it) } ?: "проверьте ногу с газа",
                passed = tpsOk,
            ),
        )
        /**
         * Ready only when all five checks pass; the list order is the display order.
         */
        return ReadinessSummary(checks = checks, allReady = checks.all { it.passed })
    }
}
