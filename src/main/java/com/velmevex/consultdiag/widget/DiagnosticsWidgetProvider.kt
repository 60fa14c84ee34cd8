/*
 * Pushes one RemoteViews, built by buildViews from the diag_widget preferences, to every placed
 * instance, on system update broadcasts and on demand.
 */
package com.velmevex.consultdiag.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context

/**
 * Виджет рабочего стола ("на столе телефона").
 * Показывает краткий снимок телеметрии (status / cvt / rpm / speed / fuel / DTC).
 * Обновляется вызовом [notifyDataChanged].
 */
class DiagnosticsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // An empty id array skips building views and reading preferences.
        if (appWidgetIds.isEmpty()) return
        val views = buildViews(context)
        appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
    }

    companion object {
        const val PREFS = "diag_widget"

        fun notifyDataChanged(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Finds all placed instances of this provider, so callers need no widget ids; with
            // none placed, nothing is built.
            val ids = manager.getAppWidgetIds(ComponentName(context, DiagnosticsWidgetProvider::class.java))
            if (ids.isEmpty()) return
            val views = buildViews(context)
            ids.forEach { manager.updateAppWidget(it, views) }
        }
    }
}
