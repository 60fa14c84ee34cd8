package com.velmevex.consultdiag.logs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** Jobs 37–41 on the demo car: data log, event-triggered recording, replay, HTML and PDF reports. */
@RunWith(RobolectricTestRunner::class)
class LogsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun vm(s: Steps) = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]

    private fun csvLogs(s: Steps): List<File> =
        vm(s).logsDirectory().listFiles().orEmpty().filter { it.name.startsWith("nissan_diag_") }

    @Test
    fun dataLogRecordsChartsSharesAndDeletesASession() {
        val s = Steps(compose).start()
            .run("click:Демо;wait:2;click:Запись данных;click:Начать запись CSV-лога;wait:3;click:Остановить запись;wait:0.5")
        val file = csvLogs(s).single()
        val rows = file.readLines().drop(1)
        assertTrue(rows.size >= 2)
        assertTrue(s.screenText(), s.screenText().contains("Записано строк: ${rows.size} "))
        assertTrue(s.texts().contains(file.name))

        s.run("click:Поделиться")
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.velmevex.consultdiag.fileprovider/logs/${file.name}"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        s.run("click:График;wait:1")
        assertTrue(s.screenText(), s.texts().contains("Колонка rpm • точек: ${rows.size}"))

        s.run("click:Закрыть график;click:Удалить")
        compose.onAllNodes(hasText("Удалить"))[0].performClick()
        compose.waitForIdle()
        assertFalse(file.exists())
        assertTrue(s.texts().contains("Нет сохранённых файлов логов."))
    }

    @Test
    fun lpgMarkerReachesTheLogAndReplayMovesThroughIt() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Запись данных;click:Начать запись CSV-лога;wait:2;back;click:ГБО / GasPro")
        vm(s).clearStatusMessage() // the start's snackbar would cover the marker button for 4 s
        s.run("click:Метка в CSV;wait:2;back;click:Запись данных;click:Остановить запись;back;click:Повтор лога;click:nissan_diag_;wait:1")
        val rpm = csvLogs(s).single().readLines().drop(1).filter { !it.contains("MARKER:") }.map { it.split(',')[1].toDouble() }
        val text = s.screenText()
        assertTrue(text, text.contains("строк: ${rpm.size} ") && text.contains("вех: 1"))
        assertTrue(text, text.contains("): событие водителя"))
        assertTrue(text, text.contains("Строка 1 из ${rpm.size} • время 0.0 с"))
        assertTrue(text, text.contains("Обороты (rpm): ${String.format(Locale.US, "%.2f", rpm.first())} об/мин"))

        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.waitForIdle()
        val moved = s.screenText()
        assertTrue(moved, moved.contains("Строка ${rpm.size} из ${rpm.size} • время ") && !moved.contains("время 0.0 с"))
        assertTrue(moved, moved.contains("Обороты (rpm): ${String.format(Locale.US, "%.2f", rpm.last())} об/мин"))
    }

    /**
     * The demo car crosses only the "misfire" preset (more than 5 current misfires): it starts at
     * 3 and cylinder 3 gains one for each Mode 06 request that lands on every 45th command, which
     * polling alone takes minutes to reach. Sending 06A4 from the terminal gets there in seconds.
     */
    @Test
    fun triggerLoggingStartsARecordingWhenTheDemoMisfiresCross() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Настройки;click:Автозапись лога по событию")
        val title = compose.onAllNodes(hasText("Автозапись лога по событию")).fetchSemanticsNodes()[0].boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in title.top..title.bottom + 40f }].performClick()
        compose.waitForIdle()
        assertTrue(s.texts().contains("Включено: запись стартует сама при перегреве, обеднении или пропусках"))

        s.run("back;click:Терминал ELM;wait:0.5")
        repeat(150) { vm(s).sendTerminalCommand("06A4") }
        s.run("wait:4.5;back;click:Пропуски зажиг.;wait:2")
        assertTrue(s.screenText(), s.texts().contains("Запись запущена по событию: Пропуски зажигания"))
        s.run("back;click:Запись данных")
        assertTrue(s.texts().contains("ИДЁТ ЗАПИСЬ"))
        s.run("click:Остановить запись")
        assertEquals(1, csvLogs(s).size)
    }

    @Test
    fun settingsWritesTheHtmlSnapshotAndOffersEachPdfTemplate() {
        val s = Steps(compose).start().run("click:Демо;wait:2;click:Настройки;click:HTML-отчёт (снимок);wait:1")
        val path = s.texts().first { it.startsWith("Последний отчёт: ") }.removePrefix("Последний отчёт: ")
        val html = File(path).readText()
        assertTrue(path, File(path).name.startsWith("snapshot_") && path.endsWith(".html"))
        assertTrue(html.contains(vm(s).vehicleProfile.value.name) && html.contains("Обороты"))

        // Robolectric's PdfDocument holds no native document, so every template stops at its
        // first page: each button still reaches exportPdfReport, which reports the failure.
        vm(s).clearStatusMessage() // the snapshot's snackbar would cover the PDF row for 4 s
        s.run("click:PDF-отчёт")
        for (template in listOf("Полный отчёт", "Только вариатор", "Только ГБО")) {
            vm(s).clearStatusMessage()
            s.run("click:$template")
            assertTrue(s.texts().contains("Не удалось создать PDF: document is closed!"))
        }
    }
}
