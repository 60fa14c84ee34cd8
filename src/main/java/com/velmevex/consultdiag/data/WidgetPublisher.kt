package com.velmevex.consultdiag.data

import android.content.Context
import com.velmevex.consultdiag.widget.DiagnosticsWidgetProvider
import com.velmevex.consultdiag.widget.Keys
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Publishes the latest reading to the quick-glance widget, throttled.
 *
 * Writes into the SharedPreferences file (`diag_widget`) and then asks
 * the widget to refresh via [DiagnosticsWidgetProvider.notifyDataChanged].
 *
 * Throttled to one write per [THROTTLE_MS] unless forced.
 *
 * Always wrapped in try/catch internally: a missing widget on the
 * launcher must never crash the data path. Caller doesn't need to
 * defensively wrap.
 */
object WidgetPublisher {
    /** SharedPreferences file the provider reads. */
    const val PREFS = "diag_widget"
    private const val THROTTLE_MS = 5_000L
    /**
     * Zero lets the first call through.
     */
    private var lastPublishMs = 0L

    /** Publish a snapshot if the last one was more than [THROTTLE_MS] ago,
     *  or always when [force] is set. */
    fun publish(
        context: Context,
        status: String,
        cvtTemp: String,
        rpm: String,
        speed: String,
        fuel: String,
        dtc: String,
        force: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        // A last publish at 10_000 with now at 14_000 gives 4_000, under 5_000, so the snapshot is
        // dropped.
        if (!force && now - lastPublishMs < THROTTLE_MS) return
        // Stamped before the write, so a failed write still blocks publishes for five seconds, and
        // a forced call restarts the window.
        lastPublishMs = now
        runCatching {
            val updated = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(Keys.STATUS, status)
                .putString(Keys.CVT_TEMP, cvtTemp)
                .putString(Keys.RPM, rpm)
                .putString(Keys.SPEED, speed)
                .putString(Keys.FUEL, fuel)
                .putString(Keys.DTC, dtc)
                .putString(Keys.UPDATED, updated)
                .apply()
            // apply() updates the in-memory values at once, before its disk write finishes.
            DiagnosticsWidgetProvider.notifyDataChanged(context)
        }
    }
}
