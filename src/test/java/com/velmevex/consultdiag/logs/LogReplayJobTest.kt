/*
 * Drives the app with a Steps script: demo car, start CSV recording, add a driver marker from the
 * LPG screen, stop recording, then open replay on the new log. The test reads that log itself,
 * drops the header and marker rows, and takes column 1 as rpm. It then checks the replay's row
 * count, marker count and first-row values before dragging the slider to its end.
 */
package com.velmevex.consultdiag.logs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/**
 * Job 39 and the LPG screen's CSV marker. A class of its own: the slider only settles in the
 * first app opened in a test JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LogReplayJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The view model is scoped to the activity, so this is the same instance the screens use.
     */
    private fun vm(s: Steps) = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]

    @Test
    fun lpgMarkerReachesTheLogAndReplayMovesThroughIt() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Запись данных;click:Начать запись CSV-лога;wait:2;back;click:ГБО / GasPro")
        vm(s).clearStatusMessage() // the start's snackbar would cover the marker button for 4 s
        s.run("click:Метка в CSV;wait:2;back;click:Запись данных;click:Остановить запись;back;click:Повтор лога;click:nissan_diag_;wait:1")
        val log = vm(s).logsDirectory().listFiles().orEmpty().single { it.name.startsWith("nissan_diag_") }
        // Marker rows are left out because the replay's row count must exclude them.
        val rpm = log.readLines().drop(1).filter { !it.contains("MARKER:") }.map { it.split(',')[1].toDouble() }
        val text = s.screenText()
        assertTrue(text, text.contains("строк: ${rpm.size} ") && text.contains("вех: 1"))
        assertTrue(text, text.contains("): событие водителя"))
        assertTrue(text, text.contains("Строка 1 из ${rpm.size} • время 0.0 с"))
        // Locale.US keeps a decimal point whatever the default locale is.
        assertTrue(text, text.contains("Обороты (rpm): ${String.format(Locale.US, "%.2f", rpm.first())} об/мин"))

        // The first node with a SetProgress action is taken as the replay slider. Progress 1 must
        // reach the last row and a nonzero time.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.waitForIdle()
        val moved = s.screenText()
        assertTrue(moved, moved.contains("Строка ${rpm.size} из ${rpm.size} • время ") && !moved.contains("время 0.0 с"))
        assertTrue(moved, moved.contains("Обороты (rpm): ${String.format(Locale.US, "%.2f", rpm.last())} об/мин"))
    }
}
