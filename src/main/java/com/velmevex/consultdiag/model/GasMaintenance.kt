package com.velmevex.consultdiag.model

/**
 * Обслуговування ГБО: заміна фільтра за пробігом і за датою.
 */
data class GasMaintenance(
    /** Скільки км на газі від останньої заміни фільтра */
    val kmSinceFilter: Double = 0.0,
    /** Норматив заміни фільтра, км */
    val filterIntervalKm: Double = 15_000.0,
    /** Накопичені км на газі */
    val kmOnGasTotal: Double = 0.0,
    /** Дата встановлення поточного фільтра (ms), 0 = невідомо */
    val filterInstalledAt: Long = 0L,
    /** Нагадування про заміну за датою, місяці */
    val filterIntervalMonths: Int = 12
) {
    val remainingKm: Double get() = (filterIntervalKm - kmSinceFilter).coerceAtLeast(0.0)

    val filterDue: Boolean get() = kmSinceFilter >= filterIntervalKm

    /**
     * A non-positive interval yields 0 instead of dividing by it.
     */
    val filterProgress: Float
        get() = if (filterIntervalKm <= 0) 0f
        else (kmSinceFilter / filterIntervalKm).toFloat().coerceIn(0f, 1f)

    /** Дата планової заміни (за датою встановлення + інтервал, місяці) */
    fun nextFilterDateMs(): Long {
        if (filterInstalledAt <= 0L) return 0L
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = filterInstalledAt
        // Interval clamped to 1..60 months: 0 becomes 1, 100 becomes 60.
        cal.add(java.util.Calendar.MONTH, filterIntervalMonths.coerceIn(1, 60))
        return cal.timeInMillis
    }

    fun daysUntilFilterByDate(nowMs: Long = System.currentTimeMillis()): Int? {
        val next = nextFilterDateMs()
        if (next <= 0L) return null
        // Division truncates toward zero: 36 hours left gives 1, 12 hours overdue gives 0.
        return ((next - nowMs) / (24L * 60L * 60L * 1000L)).toInt()
    }

    /**
     * An unknown install date never counts as due.
     */
    val filterDueByDate: Boolean get() { return (daysUntilFilterByDate() ?: return false) <= 0 }
}
