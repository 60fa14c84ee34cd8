/*
 * Checks GasMaintenance's filter counters, both by distance and by calendar months from the
 * install time.
 */
package com.velmevex.consultdiag.lpg

import com.velmevex.consultdiag.model.GasMaintenance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class GasMaintenanceTest {
    @Test
    fun filterCounterByDistance() {
        val m = GasMaintenance(kmSinceFilter = 12_000.0, filterIntervalKm = 15_000.0)
        // 15 000 − 12 000 leaves 3 000 km, and 12 000 / 15 000 is 0.8. Past the interval, these
        // clamp to 0 km and 1. A 0 interval gives progress 0.
        assertEquals(3_000.0, m.remainingKm, 1e-9)
        assertEquals(0.8f, m.filterProgress, 1e-6f)
        assertFalse(m.filterDue)
        val over = m.copy(kmSinceFilter = 16_000.0)
        assertTrue(over.filterDue)
        assertEquals(0.0, over.remainingKm, 1e-9)
        assertEquals(1f, over.filterProgress)
        assertEquals(0f, m.copy(filterIntervalKm = 0.0).filterProgress)
    }

    @Test
    fun filterReminderByDate() {
        // With no install time there is no date, and nothing is due.
        assertNull(GasMaintenance().daysUntilFilterByDate())
        assertFalse(GasMaintenance().filterDueByDate)
        val installed = Calendar.getInstance().apply { add(Calendar.MONTH, -13) }.timeInMillis
        // Installed 13 months ago, the filter is due at a 12-month interval but not at 14.
        assertTrue(GasMaintenance(filterInstalledAt = installed, filterIntervalMonths = 12).filterDueByDate)
        assertFalse(GasMaintenance(filterInstalledAt = installed, filterIntervalMonths = 14).filterDueByDate)
        val now = System.currentTimeMillis()
        val expected = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.MONTH, 1) }.timeInMillis
        // An interval of 0 months is taken as one month.
        assertEquals(expected, GasMaintenance(filterInstalledAt = now, filterIntervalMonths = 0).nextFilterDateMs())
    }
}
