/*
 * Decides which alert rules fire for one snapshot of sensor values. evaluate walks the rules in
 * list order and skips a rule that is disabled, has no value for its sensor, or whose threshold is
 * not crossed. It then checks a per-id cooldown, records the fire time and builds a Russian
 * message. That time map lives in the instance, so cooldowns carry over between calls until reset
 * clears them.
 */
package com.velmevex.consultdiag.analysis

import java.util.Locale

/**
 * Evaluate user threshold rules against live PID values with per-rule cooldown.
 */
class AlertRulesEngine {

    /**
     * Keyed by rule id, so rules that share an id share one cooldown. The values are whatever
     * nowMs callers pass, so one consistent clock is needed.
     */
    private val lastFiredByRule = HashMap<String, Long>()

    /**
     * Check rules against current PID map. Returns only newly triggered alerts
     * (respecting each rule's cooldown).
     */
    fun evaluate(
        rules: List<AlertRule>,
        values: Map<String, Double>,
        nowMs: Long,
    ): List<TriggeredAlert> {
        val fired = mutableListOf<TriggeredAlert>()
        for (rule in rules) {
            if (!rule.enabled) continue
            val value = values[rule.sensorId] ?: continue
            if (!isThresholdCrossed(rule.comparator, value, rule.threshold)) continue

            // With cooldownSec 90 this is 90_000 ms, so a rule that fired at nowMs 1000 is
            // suppressed until nowMs 91000.
            val cooldownMs = effectiveCooldownSec(rule) * 1_000L
            val last = lastFiredByRule[rule.id]
            // A rule that stays crossed fires again once per cooldown. Falling back under the
            // threshold does not restart the timer.
            if (last != null && nowMs - last < cooldownMs) continue

            lastFiredByRule[rule.id] = nowMs
            fired += TriggeredAlert(
                rule = rule,
                value = value,
                messageRu = buildMessageRu(rule, value),
            )
        }
        return fired
    }

    /** Clear cooldown state. */
    fun reset() {
        lastFiredByRule.clear()
    }

    /** Last trigger time for a rule id, or null if it never fired. */
    fun lastFiredAt(ruleId: String): Long? = lastFiredByRule[ruleId]

    /**
     * A zero or negative cooldown becomes 60 s, so a rule cannot fire on every call.
     */
    private fun effectiveCooldownSec(rule: AlertRule): Int =
        if (rule.cooldownSec <= 0) DEFAULT_COOLDOWN_SEC else rule.cooldownSec

    private fun isThresholdCrossed(
        comparator: AlertComparator,
        value: Double,
        threshold: Double,
    ): Boolean = when (comparator) {
        // The comparison is strict, so a value equal to the threshold never fires.
        AlertComparator.ABOVE -> value > threshold
        AlertComparator.BELOW -> value < threshold
    }

    /**
     * For example, ect at 106.0 against 105 gives "ОЖ 106.0 °C выше порога 105". The raw sensor id
     * is used when the caption is missing or its name is blank.
     */
    private fun buildMessageRu(rule: AlertRule, value: Double): String {
        val caption = SENSOR_CAPTIONS[rule.sensorId]
        val name = caption?.nameRu?.takeIf { it.isNotBlank() } ?: rule.sensorId
        val unit = caption?.unit.orEmpty()
        val compareText = when (rule.comparator) {
            AlertComparator.ABOVE -> "выше порога"
            AlertComparator.BELOW -> "ниже порога"
        }
        val thresholdText = rule.threshold.formatCompactNumber()
        // An empty unit, as for the lambda sensors, drops the unit slot rather than leaving a
        // double space.
        return if (unit.isBlank()) {
            String.format(Locale.US, "%s %.1f %s %s", name, value, compareText, thresholdText)
        } else {
            String.format(
                Locale.US,
                "%s %.1f %s %s %s",
                name,
                value,
                unit,
                compareText,
                thresholdText,
            )
        }
    }

    private companion object {
        const val DEFAULT_COOLDOWN_SEC = 60
    }
}
