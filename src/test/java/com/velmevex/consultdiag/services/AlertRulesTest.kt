/*
 * Checks AlertRuleCodec's line format and when AlertRulesEngine fires a rule.
 */
package com.velmevex.consultdiag.services

import com.velmevex.consultdiag.analysis.AlertComparator
import com.velmevex.consultdiag.analysis.AlertRule
import com.velmevex.consultdiag.analysis.AlertRuleCodec
import com.velmevex.consultdiag.analysis.AlertRulesEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertRulesTest {
    private val hot = AlertRule("r1", "ect", "ОЖ", AlertComparator.ABOVE, 105.0, cooldownSec = 60)

    @Test
    fun codecRoundTripsRulesAndSkipsMalformedLines() {
        val rules = listOf(hot, AlertRule("r2", "ltft_b1", "LTFT | B1", AlertComparator.BELOW, -12.5, 0, enabled = false, speak = false))
        val text = AlertRuleCodec.encode(rules)
        // A '|' in the label comes back as '/', because '|' separates the fields of a line.
        assertEquals(listOf(hot, rules[1].copy(labelRu = "LTFT / B1")), AlertRuleCodec.decode(text))
        // An unknown comparator, an unparsable threshold and a short line are each skipped; only
        // the valid copy of hot survives.
        val broken = "r3|ect|x|SIDEWAYS|1|60|1|1\nr4|ect|x|ABOVE|nan?|60|1|1\nr5|ect|x\n" + text.lines().first()
        assertEquals(listOf(hot), AlertRuleCodec.decode(broken))
    }

    @Test
    fun engineFiresStrictlyPastTheThresholdOncePerCooldown() {
        val engine = AlertRulesEngine()
        // Times are in ms. 105 equals the threshold and does not fire; 106 at 1000 fires; at 60999
        // the 60 s cooldown still holds; at 61000 it fires again.
        assertTrue(engine.evaluate(listOf(hot), mapOf("ect" to 105.0), 0).isEmpty())
        assertEquals(1, engine.evaluate(listOf(hot), mapOf("ect" to 106.0), 1_000).size)
        assertTrue(engine.evaluate(listOf(hot), mapOf("ect" to 107.0), 60_999).isEmpty())
        assertEquals(1, engine.evaluate(listOf(hot), mapOf("ect" to 107.0), 61_000).size)
        assertTrue(engine.evaluate(listOf(hot.copy(id = "off", enabled = false)), mapOf("ect" to 200.0), 0).isEmpty())
        assertTrue(engine.evaluate(listOf(hot.copy(id = "none")), mapOf("rpm" to 200.0), 0).isEmpty())
    }
}
