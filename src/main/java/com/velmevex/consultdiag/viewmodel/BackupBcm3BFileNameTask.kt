/*
 * Writes a text dump to a new file in a "logs" folder under the app's external files directory,
 * and returns only the file's name.
 */
package com.velmevex.consultdiag.viewmodel

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class BackupBcm3BFileNameTask(
    private val viewModel: DiagnosticViewModel,
    private val dump: String,
) {
    fun run(): String {
        val dir = File(viewModel.getApplication<Application>().getExternalFilesDir(null), "logs")
        // Creates the folder and any missing parents; an existing folder is left as it is.
        dir.mkdirs()
        // Locale.US keeps the stamp's digits ASCII; a time of 14:05:09 gives a stamp ending in
        // "_140509". Two backups in the same second get the same name, and writeText replaces the
        // earlier file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "bcm_3b_backup_$stamp.txt")
        file.writeText(dump)
        return file.name
    }
}
