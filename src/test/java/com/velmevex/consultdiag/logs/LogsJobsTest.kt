package com.velmevex.consultdiag.logs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 37, 38, 40 and 41 on the demo car: data log, event-triggered recording, PDF and HTML reports. */
@RunWith(RobolectricTestRunner::class)
class LogsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var opened: Steps? = null

    /** Opens the app; the activity is closed after the test, so none is left polling and composing. */
    private fun open(): Steps = Steps(compose).start().also { opened = it }

    @After
    fun close() {
        opened?.let { runCatching { it.controller.pause().stop().destroy() } }
    }

    private fun vm(s: Steps) = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]

    private fun csvLogs(s: Steps): List<File> =
        vm(s).logsDirectory().listFiles().orEmpty().filter { it.name.startsWith("nissan_diag_") }

    @Test
    fun dataLogRecordsChartsSharesAndDeletesASession() {
        val s = open()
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

    /**
     * The demo car crosses only the "misfire" preset (more than 5 current misfires): it starts at
     * 3 and cylinder 3 gains one for each Mode 06 request that lands on every 45th command, which
     * polling alone takes minutes to reach. Sending 06A4 from the terminal gets there in seconds.
     */
    @Test
    fun triggerLoggingStartsARecordingWhenTheDemoMisfiresCross() {
        val s = open().run("click:Демо;wait:2;click:Настройки;switch:Автозапись лога по событию")
        assertTrue(s.texts().contains("Включено: запись стартует сама при перегреве, обеднении или пропусках"))

        s.run("back;click:Терминал ELM;wait:0.5")
        repeat(150) { vm(s).sendTerminalCommand("06A4") }
        repeat(100) { if (vm(s).uiState.value.terminalLines.count { !it.isOutgoing } < 150) s.wait(0.1) }
        s.run("back;click:Пропуски зажиг.;wait:2")
        assertTrue(s.screenText(), s.texts().contains("Запись запущена по событию: Пропуски зажигания"))
        s.run("back;click:Запись данных")
        assertTrue(s.texts().contains("ИДЁТ ЗАПИСЬ"))
        s.run("click:Остановить запись")
        assertEquals(1, csvLogs(s).size)
    }

    @Test
    fun settingsWritesTheHtmlSnapshotAndOffersEachPdfTemplate() {
        val s = open().run("click:Демо;wait:2;click:Настройки;click:HTML-отчёт (снимок);wait:1")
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
