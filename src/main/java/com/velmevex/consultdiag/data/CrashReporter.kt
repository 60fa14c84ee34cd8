package com.velmevex.consultdiag.data

import android.content.Context
import android.os.Build
import com.velmevex.consultdiag.BuildConfig
import com.velmevex.consultdiag.analysis.CrashReportFormatter
import java.io.File

/**
 * Перехватывает необработанные исключения и пишет текстовый отчёт с
 * трейсом и информацией об устройстве.
 */
class CrashReporter(
    private val context: Context,
    private val maxFiles: Int = 20
) {

    fun reportsDir(): File =
        File(context.filesDir, "crashes").apply { mkdirs() }

    /** Список файлов отчётов, свежие первыми. */
    fun listReports(): List<File> =
        reportsDir().listFiles { f -> f.isFile && f.name.endsWith(".txt") }
            ?.sortedByDescending { it.name }
            ?: emptyList()

    /** Содержимое самого свежего отчёта либо null, если отчётов нет или его не удалось прочитать. */
    fun readLatest(): String? = listReports().firstOrNull()?.let { runCatching { it.readText() }.getOrNull() }

    /** Удаляет все файлы в каталоге отчётов. */
    fun clear() {
        reportsDir().listFiles()?.forEach { runCatching { it.delete() } }
    }

    /**
     * Ставит обработчик необработанных исключений. Прежний обработчик
     * (если был) сохраняется и вызывается следом.
     */
    fun install() {
        // Capture the current handler before replacing it; fetching it afterwards would return
        // this handler and make it call itself. Calling install twice chains two handlers and
        // writes two reports.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A failure while writing the report is swallowed so the previous handler still runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { writeReport(thread, throwable) }
            // Passing the exception on keeps whatever the earlier handler did, such as ending the
            // process.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun writeReport(thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val info = linkedMapOf(
            "Производитель" to Build.MANUFACTURER,
            "Модель" to Build.MODEL,
            "Android" to Build.VERSION.RELEASE,
            "SDK" to Build.VERSION.SDK_INT.toString(),
            "Версия приложения" to BuildConfig.VERSION_NAME,
            "Код версии" to BuildConfig.VERSION_CODE.toString()
        )
        val content = CrashReportFormatter.format(
            now,
            thread.name,
            throwable,
            info
        )
        val dir = reportsDir()
        File(dir, CrashReportFormatter.fileName(now)).writeText(content)

        // Лишние старые отчёты сверх maxFiles удаляются
        val toDelete = CrashReportFormatter.filesToDelete(
            dir.listFiles()?.filter { it.isFile }?.map { it.name } ?: emptyList(),
            maxFiles
        )
        // Failed deletions are ignored; leftover files are counted again after the next report.
        toDelete.forEach { name -> runCatching { File(dir, name).delete() } }
    }
}
