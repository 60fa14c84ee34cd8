/*
 * Composes ProGate straight into the running activity, with a licence status held in Compose
 * state. It then swaps that status to check two things. The gated content must appear only while
 * the status allows it. Otherwise the activation screen must appear with the reason.
 */
package com.velmevex.consultdiag

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 50: the Pro gate shows its content only while LicenseCodec's status allows it. */
@RunWith(RobolectricTestRunner::class)
class ProGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun proGateOpensOnlyWhileTheCodecAllows() {
        val s = Steps(compose).start()
        val vm = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]
        val build = 1796514662026L
        val day = 24L * 3600_000L
        // Install and build are the same instant, the trial lasts 30 days, and there is no
        // last-seen time, end date, key or used time. Only now varies.
        fun status(now: Long) = LicenseCodec.evaluateStatus("0123456789ABCDEF", build, now, 0L, build, 30, "", null, 0L)
        // Two days into the trial the status is active, so the content must be there on first
        // composition.
        val shown = mutableStateOf(status(build + 2 * day))
        s.activity.setContent { ProGate(shown.value, false, {}, vm) { Text("Содержимое PRO") } }
        compose.waitForIdle()
        assertTrue(s.screenText(), s.screenText().contains("Содержимое PRO"))
        // Forty days after build is past the 30-day trial. One day before build counts as a clock
        // set back. Each case must show its own detail text.
        for ((now, detail) in listOf(build + 40 * day to "закончился", build - day to "часы переведены назад")) {
            // Writing the state recomposes ProGate, and waitForIdle lets that finish before the
            // screen is read.
            shown.value = status(now)
            compose.waitForIdle()
            val text = s.screenText()
            assertFalse(text, text.contains("Содержимое PRO"))
            assertTrue(text, text.contains("Активация программы") && text.contains(detail))
        }
    }
}
