package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.MutablePreferences
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ALERT_RULES
import com.velmevex.consultdiag.data.SettingsRepository.Keys.APP_LANGUAGE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.AUTO_VIN_PROFILE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.FONT_SCALE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.FUEL_CORRECTION
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_BALLOON_LITERS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_FILTER_INSTALLED_AT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_FILTER_INTERVAL
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_FILTER_INTERVAL_MONTHS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_FILTER_KM_SINCE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_KM_TOTAL
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_LEAN_DURATION
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_LEAN_THRESHOLD
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_MANUAL_PRESSURE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_MANUAL_SAVED_AT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_MANUAL_TEMP
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_PRICE_GAS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_PRICE_PETROL
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_REFUELS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_TUNE_HISTORY
import com.velmevex.consultdiag.data.SettingsRepository.Keys.GAS_TUNE_SNAPSHOTS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.HOME_TILES
import com.velmevex.consultdiag.data.SettingsRepository.Keys.KEEP_SCREEN_ON
import com.velmevex.consultdiag.data.SettingsRepository.Keys.MAINTENANCE_MARKS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.OBD_UNIVERSAL_MODE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.ODOMETER_KM
import com.velmevex.consultdiag.data.SettingsRepository.Keys.POLLING_MS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.PRESSURE_UNIT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.SPEED_SOURCE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.SPEED_UNIT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.TEMP_UNIT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.THEME_MODE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.TRIGGER_LOG_ENABLED
import com.velmevex.consultdiag.data.SettingsRepository.Keys.VOICE_ALERTS
import com.velmevex.consultdiag.data.SettingsRepository.Keys.VOICE_DANGER_C
import com.velmevex.consultdiag.data.SettingsRepository.Keys.VOICE_ECT_DANGER_C
import com.velmevex.consultdiag.data.SettingsRepository.Keys.VOICE_ECT_WARN_C
import com.velmevex.consultdiag.data.SettingsRepository.Keys.VOICE_WARN_C
import com.velmevex.consultdiag.model.AppSettings

/**
 * Flattens one AppSettings into individual preference keys. The repository is held only for its
 * JSON helpers, which turn list-valued settings into single strings.
 */
internal class SaveAppSettingsBlock(
    private val settings: AppSettings,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Every key is written on each call, so a field left at its default still replaces whatever
     * was stored before.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[FONT_SCALE]          = settings.fontScale
        prefs[KEEP_SCREEN_ON]      = settings.keepScreenOn
        prefs[FUEL_CORRECTION]     = settings.fuelCorrectionPercent
        prefs[POLLING_MS]          = settings.pollingIntervalMs
        // Units, speed source, theme and language are stored by enum constant name, so renaming a
        // constant changes the stored string.
        prefs[TEMP_UNIT]           = settings.units.tempUnit.name
        prefs[SPEED_UNIT]          = settings.units.speedUnit.name
        prefs[PRESSURE_UNIT]       = settings.units.pressureUnit.name
        prefs[VOICE_ALERTS]        = settings.voiceAlertsEnabled
        prefs[SPEED_SOURCE]        = settings.speedSource.name
        prefs[THEME_MODE]          = settings.themeMode.name
        prefs[APP_LANGUAGE]        = settings.language.name
        prefs[GAS_PRICE_PETROL]    = settings.gasPrices.petrolPerLiter
        prefs[GAS_PRICE_GAS]       = settings.gasPrices.gasPerLiter
        // Gas maintenance is split across separate keys instead of being saved as one nested
        // object.
        prefs[GAS_FILTER_KM_SINCE]       = settings.gasMaintenance.kmSinceFilter
        prefs[GAS_FILTER_INTERVAL]       = settings.gasMaintenance.filterIntervalKm
        prefs[GAS_FILTER_INSTALLED_AT]   = settings.gasMaintenance.filterInstalledAt
        prefs[GAS_FILTER_INTERVAL_MONTHS] = settings.gasMaintenance.filterIntervalMonths
        prefs[GAS_KM_TOTAL]              = settings.gasMaintenance.kmOnGasTotal
        prefs[GAS_LEAN_THRESHOLD]  = settings.gasLeanThresholdPct
        prefs[GAS_LEAN_DURATION]   = settings.gasLeanDurationSec
        prefs[GAS_MANUAL_PRESSURE] = settings.gasManualReadings.pressureBar
        prefs[GAS_MANUAL_TEMP]     = settings.gasManualReadings.reducerTempC
        prefs[GAS_MANUAL_SAVED_AT] = settings.gasManualReadings.savedAt
        // Snapshots, refuels and tune history are serialised by the repository, so their JSON
        // shape is set there and not in this block.
        prefs[GAS_TUNE_SNAPSHOTS]  = repository.tuneSnapshotsToJson(settings.gasTuneSnapshots)
        prefs[VOICE_WARN_C]        = settings.voiceThermalWarnC
        prefs[VOICE_DANGER_C]      = settings.voiceThermalDangerC
        prefs[VOICE_ECT_WARN_C]    = settings.voiceEctWarnC
        prefs[VOICE_ECT_DANGER_C]  = settings.voiceEctDangerC
        // Tiles are stored as one comma-joined string of each tile's string form, for example two
        // tiles a and b become "a,b". An empty list is stored as "".
        prefs[HOME_TILES]          = settings.homeTiles.joinToString(",")
        prefs[ODOMETER_KM]         = settings.odometerKm
        prefs[GAS_BALLOON_LITERS]  = settings.gasBalloonLiters
        prefs[GAS_REFUELS]         = repository.refuelsToJson(settings.gasRefuels)
        prefs[GAS_TUNE_HISTORY]    = repository.tuneHistoryToJson(settings.gasTuneHistory)
        prefs[AUTO_VIN_PROFILE]    = settings.autoSelectProfileByVin
        prefs[OBD_UNIVERSAL_MODE]  = settings.obdUniversalMode
        // Alert rules and maintenance marks are already JSON strings and are written unchanged.
        prefs[ALERT_RULES]         = settings.alertRulesJson
        prefs[TRIGGER_LOG_ENABLED] = settings.triggerLogEnabled
        prefs[MAINTENANCE_MARKS]   = settings.maintenanceMarksJson
    }
}
