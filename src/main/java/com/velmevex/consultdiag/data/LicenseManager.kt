/*
 * Tracks a trial period and an activation key for this device in private shared preferences, and
 * turns them into a status through LicenseCodec. evaluate reads the install anchor, the last
 * wall-clock time seen and the saved key. It also adds elapsed monotonic time to the stored trial
 * usage, passes everything to LicenseCodec.evaluateStatus, then moves the stored last-seen time
 * forward. activate checks a key against the device code, and only then saves its trimmed
 * upper-case form and re-evaluates. activateOnline posts a serial and the device code over HTTP
 * and hands the returned key to activate.
 */
package com.velmevex.consultdiag.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import com.velmevex.consultdiag.analysis.LicenseCodec
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Управляет лицензией/пробным периодом по ключу активации,
 * привязанному к коду устройства (HWID).
 */
class LicenseManager(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The code is derived from ANDROID_ID; if reading it throws, null is passed to
     * LicenseCodec.deriveDeviceCode instead.
     */
    fun deviceCode(): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        return LicenseCodec.deriveDeviceCode(androidId)
    }

    fun evaluate(nowMs: Long = System.currentTimeMillis()): LicenseCodec.LicenseStatus {
        // Якорь пробного периода (KEY_INSTALL_ANCHOR): сохранённый якорь принимается,
        // только если он в диапазоне [1, дата установки пакета]; иначе якорем
        // становится дата установки пакета, и она сохраняется.
        val packageInstallTime = runCatching {
            // If this lookup throws, the install time falls back to nowMs.
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrDefault(nowMs)
        val rawAnchor = prefs.getLong(KEY_INSTALL_ANCHOR, 0L)
        // Example: with firstInstallTime 400, a stored anchor of 0 (never written) or 500 fails
        // the range, so 400 is used and written back; a stored 300 is kept.
        val installTime = if (rawAnchor in 1L..packageInstallTime) {
            rawAnchor
        } else {
            prefs.edit().putLong(KEY_INSTALL_ANCHOR, packageInstallTime).apply()
            packageInstallTime
        }
        // 0 when nothing has been stored yet.
        val lastSeen = prefs.getLong(KEY_LAST_SEEN, 0L)
        val activationKey = prefs.getString(KEY_SAVED_KEY, null)
        // Использованное пробное время пересчитывается по монотонным часам
        // и сохраняется до вызова evaluateStatus.
        val trialUsed = accumulateTrialUsage()
        val status = LicenseCodec.evaluateStatus(
            deviceCode(),
            installTime,
            nowMs,
            lastSeen,
            1796514662026L,
            30,
            "",
            activationKey,
            trialUsed
        )
        // The stored value only moves forward: if the clock is set back so nowMs <= lastSeen, it
        // is left unchanged.
        if (nowMs > lastSeen) {
            prefs.edit().putLong(KEY_LAST_SEEN, nowMs).apply()
        }
        return status
    }

    /**
     * Monotonic time only counts when lastMono lies in 1..mono; a zero baseline, or one above the
     * current elapsedRealtime, adds nothing that step and just resets the baseline.
     */
    private fun accumulateTrialUsage(): Long {
        val mono = SystemClock.elapsedRealtime()
        // A negative stored usage is clamped to 0.
        var used = prefs.getLong(KEY_TRIAL_USED_MS, 0L).coerceAtLeast(0L)
        val lastMono = prefs.getLong(KEY_LAST_MONO_MS, 0L)
        if (lastMono in 1..mono) {
            // шаг учёта ограничен MAX_TRIAL_STEP_MS (12 ч)
            val delta = (mono - lastMono).coerceIn(0L, MAX_TRIAL_STEP_MS)
            used += delta
        }
        // The baseline is rewritten on every call, so the next call measures from here.
        prefs.edit().putLong(KEY_TRIAL_USED_MS, used).putLong(KEY_LAST_MONO_MS, mono).apply()
        return used
    }

    /** Применить ключ активации. Возвращает статус либо понятную ошибку. */
    fun activate(rawKey: String, nowMs: Long = System.currentTimeMillis()): Result<LicenseCodec.LicenseStatus> {
        // Nothing is saved before verification, so a rejected key leaves any stored key in place.
        val result = LicenseCodec.verifyKey(rawKey, deviceCode(), nowMs)
        if (!result.valid) {
            return Result.failure(IllegalArgumentException(result.errorRu ?: "Неверный ключ активации"))
        }
        // Saved under KEY_SAVED_KEY, where evaluate reads it back.
        val normalized = rawKey.trim().uppercase(Locale.US)
        prefs.edit().putString(KEY_SAVED_KEY, normalized).apply()
        return Result.success(evaluate(nowMs))
    }

    /**
     * Онлайн-активация: отправляет серийный номер и код устройства на сервер,
     * который возвращает ключ лицензии; ключ сразу активируется через [activate].
     */
    suspend fun activateOnline(
        serialNumber: String,
        endpointUrl: String = "https://activation.example/activate.php?action=api"
    ): Result<LicenseCodec.LicenseStatus> = withContext(Dispatchers.IO) {
        val serial = serialNumber.trim().uppercase(java.util.Locale.US)
        // Serials shorter than 6 characters after trimming are rejected without any network call.
        if (serial.length < 6) {
            return@withContext Result.failure(
                IllegalArgumentException("Введите корректный серийный номер")
            )
        }
        val deviceCode = deviceCode()
        // Network, parsing and activation errors, including getOrThrow from activate, all end up
        // as Result.failure.
        runCatching {
            val url = URL(endpointUrl)
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                val body = JSONObject().apply {
                    put("serial", serial)
                    put("device_id", deviceCode)
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // A non-2xx reply reads errorStream; if that is null, the text becomes empty and
                // JSON parsing yields null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrNull()
                // Success needs a 2xx code, parseable JSON and "ok": true. Otherwise the server's
                // non-blank "error" text, or the HTTP code, becomes the message.
                if (code !in 200..299 || json == null || !json.optBoolean("ok", false)) {
                    val msg = json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Сервер вернул HTTP $code"
                    throw IllegalStateException(msg)
                }
                // A missing "key" becomes an empty string, which activate rejects or accepts
                // according to LicenseCodec.verifyKey.
                val key = json.optString("key", "").trim()
                activate(key).getOrThrow()
            } finally {
                // Runs whether the request succeeded or threw.
                conn.disconnect()
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "nissan_consult_license_v3"
        private const val KEY_SAVED_KEY = "activation_key"
        private const val KEY_INSTALL_ANCHOR = "install_anchor_ms"
        private const val KEY_LAST_SEEN = "last_seen_ms"
        // учёт пробного срока по монотонным часам (elapsedRealtime)
        private const val KEY_TRIAL_USED_MS = "trial_used_ms"
        private const val KEY_LAST_MONO_MS = "last_mono_ms"
        /**
         * 12 × 3_600_000 = 43_200_000 ms.
         */
        private const val MAX_TRIAL_STEP_MS = 12L * 3600_000L // не больше 12 ч за шаг
    }
}
