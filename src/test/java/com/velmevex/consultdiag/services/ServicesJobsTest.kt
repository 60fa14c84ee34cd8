/*
 * Robolectric tests that run the app through Steps and reach its DiagnosticViewModel to check the
 * background jobs. They cover a spoken alert rule, the HUD foreground service in background mode,
 * the home-screen widget, and WidgetPublisher's write throttle. Each demo test starts demo mode
 * and waits, so live values exist before anything is checked.
 */
package com.velmevex.consultdiag.services

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.R
import com.velmevex.consultdiag.Steps
import com.velmevex.consultdiag.analysis.AlertComparator
import com.velmevex.consultdiag.analysis.AlertRule
import com.velmevex.consultdiag.analysis.AlertRuleCodec
import com.velmevex.consultdiag.data.WidgetPublisher
import com.velmevex.consultdiag.service.DiagHudService
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel
import com.velmevex.consultdiag.widget.DiagnosticsWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * ViewModelProvider on the running activity returns the same view model the screens use, so
     * changes made here reach the live app.
     */
    private fun vm(s: Steps) = ViewModelProvider(s.activity)[DiagnosticViewModel::class.java]

    @Test
    fun alertRuleRaisesItsMessageAndSpeaksIt() {
        val s = Steps(compose).start()
        // The text-to-speech init listener is called by hand with SUCCESS, so the app treats the
        // engine as ready before any alert speaks.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        val rule = AlertRule("r1", "ect", "ОЖ", AlertComparator.ABOVE, 20.0)
        // The test expects the demo's coolant value to pass this threshold during the three-second
        // wait.
        vm(s).updateAppSettings(vm(s).appSettings.value.copy(alertRulesJson = AlertRuleCodec.encode(listOf(rule))))
        s.run("click:Демо;wait:3")
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        assertTrue("spoken: $spoken", spoken.orEmpty().contains("выше порога 20"))
    }

    @Test
    fun backgroundModeStartsTheHudWithLiveValuesAndDisconnectStopsIt() {
        val s = Steps(compose).start().run("click:Демо;click:Панель приборов;wait:3")
        vm(s).setBackgroundMode(true, false)
        // Pausing and stopping the activity puts the app in the background, after which a HUD
        // service start is expected.
        s.controller.pause().stop()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var started: Intent? = null
        // Drains the started-service queue, keeping the latest DiagHudService intent. The loop
        // ends when the queue is empty or at an intent for another class.
        while (true) started = app.nextStartedService?.takeIf { it.component?.className == DiagHudService::class.java.name } ?: break
        // The service is built from that intent and taken through onCreate and onStartCommand, so
        // its foreground notification exists.
        val service = Robolectric.buildService(DiagHudService::class.java, started).create().startCommand(0, 1).get()
        val text = shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString()
        assertTrue(text, text.contains("°C") && text.contains("км/ч"))
        vm(s).disconnect()
        s.wait(0.5)
        assertEquals(DiagHudService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun widgetShowsLiveRpmAndSpeedThenEmptyWhenDisconnected() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // The widget is placed before the app starts, so updates made during the demo reach it.
        val id = widgets.createWidget(DiagnosticsWidgetProvider::class.java, R.layout.widget_diagnostics)
        val s = Steps(compose).start().run("click:Демо;wait:3")
        fun value(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertTrue(value(R.id.value_rpm), value(R.id.value_rpm).toInt() > 0)
        assertTrue(value(R.id.value_speed), value(R.id.value_speed).toInt() >= 0)
        vm(s).disconnect()
        s.wait(0.5)
        assertEquals(context.getString(R.string.widget_empty_value), value(R.id.value_rpm))
    }

    @Test
    fun widgetPublisherThrottlesToOneWriteInFiveSecondsUnlessForced() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val prefs = context.getSharedPreferences(WidgetPublisher.PREFS, android.content.Context.MODE_PRIVATE)
        WidgetPublisher.publish(context, "A", "", "1", "", "", "", force = true)
        // This unforced write comes within five seconds of the forced one and is dropped, so rpm
        // stays 1.
        WidgetPublisher.publish(context, "B", "", "2", "", "", "")
        assertEquals("1", prefs.getString("rpm", null))
        WidgetPublisher.publish(context, "C", "", "3", "", "", "", force = true)
        assertEquals("3", prefs.getString("rpm", null))
    }
}
