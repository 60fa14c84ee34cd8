package com.velmevex.consultdiag.viewmodel

import android.app.Application

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the BCM dump to a timestamped backup file in the logs folder.
 */
fun DiagnosticViewModel.saveBcmBackup(dump: String) {
    val logsDir = File(getApplication<Application>().getExternalFilesDir(null), "logs")
    // Creates the folder before writing. It does nothing if the folder already exists.
    logsDir.mkdirs()
    // Locale.US keeps the digits ASCII. Two saves in the same second overwrite one file.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val file = File(logsDir, "bcm_auto_backup_$stamp.txt")
    file.writeText(dump)
}
