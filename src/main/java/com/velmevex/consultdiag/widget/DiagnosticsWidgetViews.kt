/*
 * Builds the widget's RemoteViews from preference strings stored under Keys names, showing a
 * placeholder for missing or blank values, and makes a tap open MainActivity.
 */
package com.velmevex.consultdiag.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.velmevex.consultdiag.MainActivity
import com.velmevex.consultdiag.R

internal fun buildViews(context: Context): RemoteViews {
    val prefs = context.getSharedPreferences(DiagnosticsWidgetProvider.PREFS, Context.MODE_PRIVATE)
    // Shared placeholder for every field, including both footer arguments.
    val empty = context.getString(R.string.widget_empty_value)
    val views = RemoteViews(context.packageName, R.layout.widget_diagnostics)
    views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title))
    views.setTextViewText(R.id.widget_status, prefs.readValue(empty, Keys.STATUS))
    views.setTextViewText(R.id.value_cvt, prefs.readValue(empty, Keys.CVT_TEMP))
    views.setTextViewText(R.id.value_rpm, prefs.readValue(empty, Keys.RPM))
    views.setTextViewText(R.id.value_speed, prefs.readValue(empty, Keys.SPEED))
    views.setTextViewText(R.id.value_fuel, prefs.readValue(empty, Keys.FUEL))
    views.setTextViewText(
        R.id.widget_footer,
        context.getString(
            R.string.widget_footer,
            prefs.readValue(empty, Keys.DTC),
            prefs.readValue(empty, Keys.UPDATED)
        )
    )

    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT lets every rebuild reuse one PendingIntent;
    // FLAG_IMMUTABLE stops the widget host from altering the launch intent.
    val pending = PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(R.id.widget_root, pending)
    return views
}

private fun android.content.SharedPreferences.readValue(empty: String, key: String): String {
    val raw = getString(key, null)
    // Whitespace-only values such as "  " count as missing, so they never replace the placeholder.
    return if (raw.isNullOrBlank()) empty else raw
}
