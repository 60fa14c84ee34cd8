/*
 * Scans conditions in list order against the latest sensor values and returns the first crossed
 * one that is not cooling down. It stamps that condition with the caller's nowMs. The caller
 * supplies time, and reset forgets all past firings.
 */
package com.velmevex.consultdiag.analysis

/**
 * Движок запускателей записи: первое сработавшее условие стартует авто-запись.
 * Дедупликация по id условия с настраиваемым cooldown.
 */
class TriggerLogEngine {
    /**
     * Keyed by condition id, so conditions sharing an id share one cooldown.
     */
    private val lastTriggeredAt = HashMap<String, Long>()

    fun check(
        conditions: List<TriggerCondition>,
        values: Map<String, Double>,
        alreadyRecording: Boolean,
        nowMs: Long,
        cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    ): TriggerCondition? {
        // While recording, no condition is checked and no timestamp changes.
        if (alreadyRecording) return null
        // A negative cooldown acts as zero, so every crossing fires.
        val safeCooldown = cooldownMs.coerceAtLeast(0L)
        for (condition in conditions) {
            // A sensor missing from values skips its condition.
            val value = values[condition.sensorId] ?: continue
            val crossed = when (condition.comparator) {
                AlertComparator.ABOVE -> value > condition.threshold
                AlertComparator.BELOW -> value < condition.threshold
            }
            if (!crossed) continue
            val last = lastTriggeredAt[condition.id]
            // With the two-minute default, a firing at 0 blocks that id until nowMs 120000; at
            // 119999 it is skipped and later conditions are tried.
            if (last != null && nowMs - last < safeCooldown) continue
            lastTriggeredAt[condition.id] = nowMs
            return condition
        }
        return null
    }

    fun reset() = lastTriggeredAt.clear()

    private companion object {
        /** Две минуты не перезаписываем по тому же условию подряд. */
        const val DEFAULT_COOLDOWN_MS = 2L * 60L * 1000L
    }
}
