/*
 * Starts MainActivity through Steps under Robolectric and checks the home screen. It looks for the
 * tiles and for a licence banner worked out from the same LicenseManager status the app reads. It
 * also checks the auto-start countdown, which opens the CVT monitor on its own unless the banner
 * is tapped.
 */
package com.velmevex.consultdiag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.data.LicenseManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsHomeTilesAndLicenceState() {
        val screen = Steps(compose).start().screenText()
        for (tile in listOf("Вариатор CVT", "Статистика CVT", "Подключить", "Демо")) {
            assertTrue("tile $tile missing:\n$screen", screen.contains(tile))
        }
        // The expected banner comes from a fresh evaluation on the same application context. An
        // active trial must show its days left, and every other state the basic-version text, so
        // the test holds in either licence state.
        val status = LicenseManager(ApplicationProvider.getApplicationContext()).evaluate()
        val banner = when (status.state) {
            LicenseCodec.LicenseState.DEMO_ACTIVE -> "PRO-триал: осталось ${status.daysLeft} дн."
            else -> "Базовая версия"
        }
        assertTrue("licence banner \"$banner\" missing:\n$screen", screen.contains(banner))
    }

    @Test
    fun homeAutoStartOpensTheCvtMonitorAfterTenSecondsUnlessTapped() {
        val s = Steps(compose).start()
        // Four seconds into a ten-second countdown, the banner must read six seconds remaining.
        compose.mainClock.advanceTimeBy(4_000)
        assertTrue(s.screenText(), s.screenText().contains("Автозапуск мониторинга вариатора через 6 с"))
        compose.mainClock.advanceTimeBy(6_500)
        assertTrue(s.screenText(), s.screenText().contains("Монитор CVT"))
        // The first activity is torn down so that only the second one's UI is read below.
        s.controller.pause().stop().destroy()

        // Tapping the banner cancels the countdown, so 11 s later the home tiles must still be
        // shown and the banner gone.
        val again = Steps(compose).start().run("click:Автозапуск")
        compose.mainClock.advanceTimeBy(11_000)
        assertTrue(again.screenText(), again.texts().contains("Вариатор CVT") && !again.screenText().contains("Автозапуск"))
    }
}
