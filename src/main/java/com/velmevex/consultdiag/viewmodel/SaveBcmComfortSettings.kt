/*
 * Writes BCM comfort settings in two stages: it first tries to back up a raw BCM dump, saving it
 * on the IO dispatcher, and then applies the settings. On success it re-reads BCM data and puts
 * the returned message into both the BCM status and the general status. On failure it puts the
 * exception message there instead.
 */
package com.velmevex.consultdiag.viewmodel

import com.velmevex.consultdiag.model.BcmComfortSettings
import com.velmevex.consultdiag.protocol.NissanConsultProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DiagnosticViewModel.saveBcmComfortSettings(
    proto: NissanConsultProtocol,
    settings: BcmComfortSettings,
)
{
    // ── Бэкап дампа BCM перед записью ────────────────────────────────────────
    val backupResult = proto.backupBcmRawDump(_vehicleProfile.value)
    // A failed backup is not reported, and the write still goes ahead.
    if (backupResult.isSuccess) {
        val dump = backupResult.getOrThrow()
        withContext(Dispatchers.IO) {
            // Сохраняем резервный дамп
            saveBcmBackup(dump)
        }
    }
    // Если бэкап не удался — продолжаем запись.

    // ── Запись настроек ───────────────────────────────────────────────────────
    val result = proto.applyBcmComfortSettings(_vehicleProfile.value, settings)
    if (result.isSuccess) {
        val msg = result.getOrThrow()
        // Перечитываем данные BCM, чтобы UI отразил записанное состояние
        val fresh = proto.readBcmData(_vehicleProfile.value)
        _bcmData.value = fresh.copy(lastActionStatus = msg)
        _statusMessage.value = msg
    }
    result.exceptionOrNull()?.let { e ->
        _bcmData.value = _bcmData.value.copy(lastActionStatus = "Ошибка: ${e.message}")
        _statusMessage.value = e.message
    }
}
