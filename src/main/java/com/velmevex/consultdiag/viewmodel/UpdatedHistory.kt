/*
 * Adds a health-check record to the history kept in the logs folder under the app's external files
 * directory and returns the list that appendHistory gives back.
 */
package com.velmevex.consultdiag.viewmodel

import android.app.Application
import com.velmevex.consultdiag.analysis.HealthCheckEngine

import java.io.File

fun DiagnosticViewModel.updatedHistory(record: HealthCheckEngine.HealthCheckRecord): List<HealthCheckEngine.HealthCheckRecord> {
    val dir = File(
        getApplication<Application>().getExternalFilesDir(null),
        "logs"
    )
    return HealthCheckEngine.appendHistory(dir, record)
}
