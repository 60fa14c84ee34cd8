/*
 * Checks that activation is refused through the key screen, a loopback HTTP server and deep links,
 * and checks the copy, buy and contact actions. serve records every request body in requests, so
 * tests can count and inspect them. wellFormedKey builds a key that passes the format checks but
 * fails the signature. The online test also asserts that the licence state is unchanged
 * afterwards.
 */
package com.velmevex.consultdiag

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LicenseCodec.LicenseState
import com.velmevex.consultdiag.data.LicenseManager
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 48, 49 and 51: key and online activation refused, deep links, activation extras. */
@RunWith(RobolectricTestRunner::class)
class LicenceJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Handler threads write to this list, so additions are synchronized. Each test gets a fresh
     * instance, so the list starts empty.
     */
    private val requests = mutableListOf<String>()

    /** NCD4 + Base32 of binding, no expiry and a zero signature: well formed, never valid. */
    private fun wellFormedKey(deviceCode: String): String {
        // The first 4 bytes of the SHA-256 of the binding text, followed by 66 more bytes: 70
        // bytes in all.
        val bytes = MessageDigest.getInstance("SHA-256").digest("NCD4-bind:$deviceCode".toByteArray()).copyOf(4) + ByteArray(66)
        // 70 bytes give 560 bits, which split into exactly 112 groups of five.
        val bits = bytes.joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
        // Each 5-bit group selects one character of the Base32 alphabet.
        val text = bits.chunked(5).joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[it.toInt(2)].toString() }
        // The 112 characters become 28 groups of four, joined by dashes after the prefix.
        return "NCD4-" + text.chunked(4).joinToString("-")
    }

    /** A loopback activation server answering [status] with [answer](request body). */
    private fun serve(status: Int, hold: CountDownLatch? = null, answer: (String) -> String): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(requests) { requests += body }
                // With a latch, the reply waits up to 10 s, so a test can look at the screen while
                // the request is pending.
                hold?.await(10, TimeUnit.SECONDS)
                val out = answer(body).toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                // Length -1 tells HttpServer there is no body; otherwise the exact byte count is
                // sent.
                ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }

    /** Lets the status snackbar time out, as a user waits before tapping what it covers. */
    private fun snackbarGone() {
        // Only the compose clock moves, by 5 s.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
    }

    private fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}/activate.php?action=api"

    @Test
    fun keyRefusalsThroughTheActivationScreen() {
        val s = Steps(compose).start().run("click:бесплатна;click:Оффлайн")
        // The status line before any attempt, kept to compare against after the refusals.
        val detail = s.screenText().lines().first { it.startsWith("Пробный период") || it.startsWith("Дата и время") }
        // With no key typed, the button stays disabled.
        compose.onNode(hasText("Активировать ключом") and hasClickAction()).assertIsNotEnabled()
        s.run("type:Ключ активации=ABCD-EFGH-IJKL-MNOP;click:Активировать ключом")
        assertTrue(s.screenText(), s.screenText().contains("Неверный формат ключа: ключ должен начинаться с NCD4"))
        snackbarGone()
        // A key bound to another phone's device code passes the format check but is refused as
        // issued for another device.
        s.run("type:Ключ активации=${wellFormedKey(LicenseCodec.deriveDeviceCode("another-phone"))};click:Активировать ключом")
        assertTrue(s.screenText(), s.screenText().contains("Ключ выдан для другого устройства"))
        assertTrue("status must not change", s.screenText().contains(detail))
    }

    @Test
    fun onlineRefusalShowsTheServerMessage() {
        val hold = CountDownLatch(1)
        // The server echoes back the serial it received. Typed abc123 comes back as ABC123, so the
        // app sends the serial upper-cased.
        val server = serve(404, hold) { body ->
            val serial = Regex("\"serial\":\"([^\"]*)\"").find(body)?.groupValues?.get(1)
            """{"ok":false,"error":"Серийный номер $serial не найден"}"""
        }
        try {
            val s = Steps(compose).start()
            s.run("click:бесплатна;type:Серийный номер=abc123;type:Ссылка активации=${url(server)};click:Активировать по Серийному;wait:0.5")
            // The latch holds the reply, so the pending text is visible until countDown.
            assertTrue(s.screenText(), s.screenText().contains("Запрос к серверу…"))
            hold.countDown()
            s.run("wait:1")
            assertTrue(s.screenText(), s.screenText().contains("Серийный номер ABC123 не найден"))
            assertTrue(s.screenText().contains("Активировать по Серийному номеру"))
            // Exactly one request was made, and it carries this device's code.
            assertTrue(requests.single(), requests.single().contains("\"device_id\":\"${LicenseManager(app).deviceCode()}\""))
        } finally {
            // Counting down again keeps a failed assertion from leaving the handler blocked;
            // stop(0) closes the server at once.
            hold.countDown()
            server.stop(0)
        }
    }

    @Test
    fun onlineAnswersWithoutAValidKeyAreRefused() = runBlocking {
        val manager = LicenseManager(app)
        val before = manager.evaluate().state
        val broken = serve(500) { "" }
        val forged = serve(200) { """{"ok":true,"key":"${wellFormedKey(manager.deviceCode())}"}""" }
        try {
            // HTTP 500 and a forged but well-formed key each give their own message. The
            // four-character serial AB12 is refused before any request, so only two requests reach
            // the servers.
            assertEquals("Сервер вернул HTTP 500", manager.activateOnline("ABC123", url(broken)).exceptionOrNull()?.message)
            assertEquals("Ключ недействителен: подпись не прошла проверку",
                manager.activateOnline("ABC123", url(forged)).exceptionOrNull()?.message)
            assertEquals("Введите корректный серийный номер", manager.activateOnline("AB12", url(forged)).exceptionOrNull()?.message)
            assertEquals(2, requests.size)
            // None of the refused answers changes the stored licence state.
            assertEquals(before, manager.evaluate().state)
        } finally {
            broken.stop(0)
            forged.stop(0)
        }
    }

    @Test
    fun deepLinksReachKeyAndSerialActivation() {
        val key = wellFormedKey(LicenseCodec.deriveDeviceCode("another-phone"))
        // Launching with the key deep link runs key activation on start.
        val s = Steps(compose).start("nissanconsult://activate?key=$key")
        assertTrue(s.screenText(), s.screenText().contains("Ключ выдан для другого устройства"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nissanconsult://activate?serial=AB12"))
        // A second link reaches the running activity as a new intent, and serial AB12 fails the
        // serial check.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(s.activity, link)
        s.run("wait:0.5")
        assertTrue(s.screenText(), s.screenText().contains("Введите корректный серийный номер"))
    }

    @Test
    fun activationExtrasCopyLinksAndContinue() {
        val s = Steps(compose).start().run("click:бесплатна;click:Копировать")
        val pretty = LicenseCodec.formatDeviceCodePretty(LicenseManager(app).deviceCode())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
        // The clipboard must hold the formatted device code.
        assertEquals(pretty, clip.toString())
        assertTrue(s.screenText().contains("ID устройства $pretty скопирован"))
        snackbarGone()
        s.run("click:Купить PRO")
        // nextStartedActivity returns the intent the shadow application recorded for the buy link.
        val buy = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buy.action)
        assertTrue(buy.dataString, buy.dataString!!.endsWith("buy.php?device_id=${LicenseManager(app).deviceCode()}"))
        s.run("click:Связаться в Telegram")
        assertEquals("https://t.me/diag_support", shadowOf(app).nextStartedActivity.dataString)
        val status = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java].licenseStatus.value
        // Continue-in-demo is offered only while the trial is active; otherwise the button must be
        // absent.
        if (status.state == LicenseState.DEMO_ACTIVE) {
            s.run("click:Продолжить в демо")
            assertTrue(s.screenText().contains("Вариатор CVT"))
            assertFalse(s.screenText().contains("Идентификатор устройства"))
        } else {
            assertFalse(s.screenText().contains("Продолжить в демо"))
        }
    }
}
