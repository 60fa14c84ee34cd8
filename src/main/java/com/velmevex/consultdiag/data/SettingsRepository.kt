/*
 * Maps one Preferences DataStore onto PersistedState and back, and copies that state to and from a
 * single JSON backup file. stateFlow rebuilds the whole state on every DataStore emission. Each
 * absent key gets a fixed default, and the vehicle profile comes from VehiclePresets with any
 * stored CAN addresses laid over it. The save methods each write one group (adapter, profile,
 * settings or baseline) in its own edit, so a caller can replace one group without touching the
 * others. List-valued settings are stored as JSON text inside single string keys by the private
 * codecs at the bottom, and backup export and import reuse those codecs and the same defaults as
 * stateFlow.
 */
package com.velmevex.consultdiag.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppLanguage
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.CanModuleAddresses
import com.velmevex.consultdiag.model.ConnectionType
import com.velmevex.consultdiag.model.GasMaintenance
import com.velmevex.consultdiag.model.GasManualReadings
import com.velmevex.consultdiag.model.GasPrices
import com.velmevex.consultdiag.model.GasRefuel
import com.velmevex.consultdiag.model.GasTuneCell
import com.velmevex.consultdiag.model.GasTuneRecord
import com.velmevex.consultdiag.model.GasTuneSnapshot
import com.velmevex.consultdiag.model.PressureUnit
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.SpeedUnit
import com.velmevex.consultdiag.model.TempUnit
import com.velmevex.consultdiag.model.ThemeMode
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Репозиторий настроек приложения на базе Jetpack DataStore (Preferences). */
class SettingsRepository(private val context: Context) {

    /**
     * Key name strings are the persisted identity of each value, while the Kotlin property names
     * can change freely. Renaming a string leaves the old value under the old name, and reads of
     * the new name fall back to the defaults in stateFlow.
     */
    private object Keys {
        val CONN_TYPE = stringPreferencesKey("conn_type")
        val BT_NAME = stringPreferencesKey("bt_name")
        val BT_ADDR = stringPreferencesKey("bt_addr")
        val WIFI_HOST = stringPreferencesKey("wifi_host")
        val WIFI_PORT = intPreferencesKey("wifi_port")
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val USB_BAUD_RATE = intPreferencesKey("usb_baud_rate")

        /**
         * Profile id plus one transmit/receive pair per module. Each address is stored as text and
         * is read back only as an override of the preset chosen by PROFILE_ID.
         */
        val PROFILE_ID = stringPreferencesKey("profile_id")
        val ECM_TX = stringPreferencesKey("ecm_tx")
        val ECM_RX = stringPreferencesKey("ecm_rx")
        val CVT_TX = stringPreferencesKey("cvt_tx")
        val CVT_RX = stringPreferencesKey("cvt_rx")
        val ABS_TX = stringPreferencesKey("abs_tx")
        val ABS_RX = stringPreferencesKey("abs_rx")
        val SRS_TX = stringPreferencesKey("srs_tx")
        val SRS_RX = stringPreferencesKey("srs_rx")
        val BCM_TX = stringPreferencesKey("bcm_tx")
        val BCM_RX = stringPreferencesKey("bcm_rx")

        /**
         * General app settings, all written together by saveAppSettings. The GAS_PRICE_* keys feed
         * GasPrices and the GAS_FILTER_* and GAS_KM_TOTAL keys feed GasMaintenance.
         */
        val FONT_SCALE = floatPreferencesKey("font_scale")
        val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val FUEL_CORRECTION = doublePreferencesKey("fuel_correction")
        val POLLING_MS = longPreferencesKey("polling_ms")
        /**
         * Enum-typed settings (these units, speed source, theme, language and also CONN_TYPE) are
         * stored as the constant's name. Renaming an enum constant therefore makes a stored value
         * fall back to its default on the next read.
         */
        val TEMP_UNIT = stringPreferencesKey("temp_unit")
        val SPEED_UNIT = stringPreferencesKey("speed_unit")
        val PRESSURE_UNIT = stringPreferencesKey("pressure_unit")
        val VOICE_ALERTS = booleanPreferencesKey("voice_alerts")
        val SPEED_SOURCE = stringPreferencesKey("speed_source")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val GAS_PRICE_GAS = doublePreferencesKey("gas_price_gas")
        val GAS_PRICE_PETROL = doublePreferencesKey("gas_price_petrol")
        val GAS_FILTER_KM_SINCE = doublePreferencesKey("gas_filter_km_since")
        val GAS_FILTER_INTERVAL = doublePreferencesKey("gas_filter_interval")
        val GAS_KM_TOTAL = doublePreferencesKey("gas_km_total")
        val VOICE_WARN_C = intPreferencesKey("voice_warn_c")
        val VOICE_DANGER_C = intPreferencesKey("voice_danger_c")
        val VOICE_ECT_WARN_C = intPreferencesKey("voice_ect_warn_c")
        val VOICE_ECT_DANGER_C = intPreferencesKey("voice_ect_danger_c")
        val HOME_TILES = stringPreferencesKey("home_tiles")
        val ODOMETER_KM = doublePreferencesKey("odometer_km")

        /**
         * GAS_REFUELS, GAS_TUNE_HISTORY and GAS_TUNE_SNAPSHOTS each hold a whole JSON array as one
         * string. Every save rewrites the full list instead of appending to it.
         */
        val GAS_REFUELS = stringPreferencesKey("gas_refuels_json")
        val GAS_TUNE_HISTORY = stringPreferencesKey("gas_tune_history_json")
        val GAS_BALLOON_LITERS = doublePreferencesKey("gas_balloon_liters")
        val GAS_LEAN_THRESHOLD = doublePreferencesKey("gas_lean_threshold")
        val GAS_LEAN_DURATION = intPreferencesKey("gas_lean_duration")

        /**
         * Manual gas readings. GAS_MANUAL_SAVED_AT reads as 0 when nothing has been saved, and
         * pressure and temperature also default to 0.
         */
        val GAS_MANUAL_PRESSURE = doublePreferencesKey("gas_manual_pressure")
        val GAS_MANUAL_TEMP = doublePreferencesKey("gas_manual_temp")
        val GAS_MANUAL_SAVED_AT = longPreferencesKey("gas_manual_saved_at")

        val GAS_TUNE_SNAPSHOTS = stringPreferencesKey("gas_tune_snapshots_json")

        /**
         * Time-based filter schedule, kept alongside the distance-based GAS_FILTER_INTERVAL. Both
         * go into GasMaintenance, with 0 and 12 as the defaults for install time and months.
         */
        val GAS_FILTER_INSTALLED_AT = longPreferencesKey("gas_filter_installed_at")
        val GAS_FILTER_INTERVAL_MONTHS = intPreferencesKey("gas_filter_interval_months")

        /**
         * Holds the JSON object written by saveBaseline. The key is absent when no baseline is
         * stored.
         */
        val BASELINE_JSON = stringPreferencesKey("baseline_json")

        val AUTO_VIN_PROFILE = booleanPreferencesKey("auto_vin_profile")
        val OBD_UNIVERSAL_MODE = booleanPreferencesKey("obd_universal_mode")
        /**
         * ALERT_RULES and MAINTENANCE_MARKS are stored as opaque text. This class neither parses
         * nor validates them, and an absent key reads as an empty string.
         */
        val ALERT_RULES = stringPreferencesKey("alert_rules")
        val TRIGGER_LOG_ENABLED = booleanPreferencesKey("trigger_log_enabled")
        val MAINTENANCE_MARKS = stringPreferencesKey("maintenance_marks")
        val TRIP_DISTANCE_KM = doublePreferencesKey("trip_distance_km")
        val TRIP_FUEL_LITERS = doublePreferencesKey("trip_fuel_liters")
    }

    /** Поток всего состояния из DataStore. */
    val stateFlow: Flow<PersistedState> = context.dataStore.data.map { prefs ->
        val baseProfile = VehiclePresets.byId(prefs[Keys.PROFILE_ID] ?: VehiclePresets.teanaJ32Vq25.id)
        // The preset is looked up by the stored id, or by the teanaJ32Vq25 preset's id when none
        // is stored. Each of the ten addresses then takes the stored value if present, otherwise
        // the preset's. Example: with only ECM_TX saved, that one address differs from the preset
        // and the other nine equal it.
        val profile = baseProfile.copy(
            addresses = CanModuleAddresses(
                ecmTx = prefs[Keys.ECM_TX] ?: baseProfile.addresses.ecmTx,
                ecmRx = prefs[Keys.ECM_RX] ?: baseProfile.addresses.ecmRx,
                cvtTx = prefs[Keys.CVT_TX] ?: baseProfile.addresses.cvtTx,
                cvtRx = prefs[Keys.CVT_RX] ?: baseProfile.addresses.cvtRx,
                absTx = prefs[Keys.ABS_TX] ?: baseProfile.addresses.absTx,
                absRx = prefs[Keys.ABS_RX] ?: baseProfile.addresses.absRx,
                srsTx = prefs[Keys.SRS_TX] ?: baseProfile.addresses.srsTx,
                srsRx = prefs[Keys.SRS_RX] ?: baseProfile.addresses.srsRx,
                bcmTx = prefs[Keys.BCM_TX] ?: baseProfile.addresses.bcmTx,
                bcmRx = prefs[Keys.BCM_RX] ?: baseProfile.addresses.bcmRx,
            ),
        )
        // Each enum lookup compares the stored name with every entry. A missing key gives null,
        // which matches no entry, so the default is used. An unknown name also falls back to the
        // default instead of throwing, as valueOf would. Adapter fields without a stored value use
        // the literal defaults here.
        val adapter = AdapterConfig(
            connectionType = ConnectionType.entries.firstOrNull { it.name == prefs[Keys.CONN_TYPE] }
                ?: ConnectionType.BLUETOOTH_CLASSIC,
            btDeviceName = prefs[Keys.BT_NAME] ?: "DIYER_diag",
            btDeviceAddress = prefs[Keys.BT_ADDR] ?: "",
            wifiHost = prefs[Keys.WIFI_HOST] ?: "192.168.0.10",
            wifiPort = prefs[Keys.WIFI_PORT] ?: 35_000,
            autoReconnect = prefs[Keys.AUTO_RECONNECT] ?: false,
            usbBaudRate = prefs[Keys.USB_BAUD_RATE] ?: 38_400,
        )
        // Unit lookups use the same name match and fall back to Celsius, km/h and MPa.
        val units = UnitPreferences(
            tempUnit = TempUnit.entries.firstOrNull { it.name == prefs[Keys.TEMP_UNIT] } ?: TempUnit.CELSIUS,
            speedUnit = SpeedUnit.entries.firstOrNull { it.name == prefs[Keys.SPEED_UNIT] } ?: SpeedUnit.KMH,
            pressureUnit = PressureUnit.entries.firstOrNull { it.name == prefs[Keys.PRESSURE_UNIT] } ?: PressureUnit.MPA,
        )
        // These defaults must stay equal to those in importBackupJson, which keeps its own copy of
        // every fallback. For homeTiles, the stored comma-joined string is split, trimmed and
        // stripped of empty parts. An absent key therefore gives an empty list, and " a, ,b" gives
        // [a, b].
        val settings = AppSettings(
            fontScale = prefs[Keys.FONT_SCALE] ?: 1.0f,
            keepScreenOn = prefs[Keys.KEEP_SCREEN_ON] ?: true,
            fuelCorrectionPercent = prefs[Keys.FUEL_CORRECTION] ?: 0.0,
            pollingIntervalMs = prefs[Keys.POLLING_MS] ?: 350L,
            tripDistanceKm = prefs[Keys.TRIP_DISTANCE_KM] ?: 0.0,
            tripFuelLiters = prefs[Keys.TRIP_FUEL_LITERS] ?: 0.0,
            voiceAlertsEnabled = prefs[Keys.VOICE_ALERTS] ?: true,
            speedSource = SpeedSource.entries.firstOrNull { it.name == prefs[Keys.SPEED_SOURCE] } ?: SpeedSource.ECM,
            units = units,
            themeMode = ThemeMode.entries.firstOrNull { it.name == prefs[Keys.THEME_MODE] } ?: ThemeMode.SYSTEM,
            language = AppLanguage.entries.firstOrNull { it.name == prefs[Keys.APP_LANGUAGE] } ?: AppLanguage.RU,
            gasPrices = GasPrices(
                petrolPerLiter = prefs[Keys.GAS_PRICE_PETROL] ?: 56.0,
                gasPerLiter = prefs[Keys.GAS_PRICE_GAS] ?: 24.0,
            ),
            gasMaintenance = GasMaintenance(
                kmSinceFilter = prefs[Keys.GAS_FILTER_KM_SINCE] ?: 0.0,
                filterIntervalKm = prefs[Keys.GAS_FILTER_INTERVAL] ?: 15_000.0,
                kmOnGasTotal = prefs[Keys.GAS_KM_TOTAL] ?: 0.0,
                filterInstalledAt = prefs[Keys.GAS_FILTER_INSTALLED_AT] ?: 0L,
                filterIntervalMonths = prefs[Keys.GAS_FILTER_INTERVAL_MONTHS] ?: 12,
            ),
            voiceThermalWarnC = prefs[Keys.VOICE_WARN_C] ?: 90,
            voiceThermalDangerC = prefs[Keys.VOICE_DANGER_C] ?: 110,
            voiceEctWarnC = prefs[Keys.VOICE_ECT_WARN_C] ?: 105,
            voiceEctDangerC = prefs[Keys.VOICE_ECT_DANGER_C] ?: 118,
            homeTiles = (prefs[Keys.HOME_TILES] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
            odometerKm = prefs[Keys.ODOMETER_KM] ?: 0.0,
            gasRefuels = parseRefuels(prefs[Keys.GAS_REFUELS]),
            gasTuneHistory = parseTuneHistory(prefs[Keys.GAS_TUNE_HISTORY]),
            gasBalloonLiters = prefs[Keys.GAS_BALLOON_LITERS] ?: 60.0,
            gasLeanThresholdPct = prefs[Keys.GAS_LEAN_THRESHOLD] ?: 15.0,
            gasLeanDurationSec = prefs[Keys.GAS_LEAN_DURATION] ?: 30,
            gasManualReadings = GasManualReadings(
                pressureBar = prefs[Keys.GAS_MANUAL_PRESSURE] ?: 0.0,
                reducerTempC = prefs[Keys.GAS_MANUAL_TEMP] ?: 0.0,
                savedAt = prefs[Keys.GAS_MANUAL_SAVED_AT] ?: 0L,
            ),
            gasTuneSnapshots = parseTuneSnapshots(prefs[Keys.GAS_TUNE_SNAPSHOTS]),
            autoSelectProfileByVin = prefs[Keys.AUTO_VIN_PROFILE] ?: true,
            obdUniversalMode = prefs[Keys.OBD_UNIVERSAL_MODE] ?: false,
            alertRulesJson = prefs[Keys.ALERT_RULES] ?: "",
            triggerLogEnabled = prefs[Keys.TRIGGER_LOG_ENABLED] ?: false,
            maintenanceMarksJson = prefs[Keys.MAINTENANCE_MARKS] ?: "",
        )
        // A baseline whose JSON fails to parse becomes null instead of throwing. One corrupt key
        // therefore cannot stop stateFlow from emitting.
        val baseline = prefs[Keys.BASELINE_JSON]?.let { raw ->
            runCatching {
                val b = JSONObject(raw)
                // isNull is true both for an explicit JSON null and for a missing key, so either
                // case reads as a null LTFT. Every other missing field reads as 0.
                BaselineSnapshot(
                    savedAt = b.optLong("savedAt", 0L),
                    priPressMpa = b.optDouble("pri", 0.0),
                    secPressMpa = b.optDouble("sec", 0.0),
                    cvtTempC = b.optDouble("temp", 0.0),
                    gearRatio = b.optDouble("ratio", 0.0),
                    ltftB1 = if (b.isNull("ltftB1")) null else b.optDouble("ltftB1"),
                    ltftB2 = if (b.isNull("ltftB2")) null else b.optDouble("ltftB2"),
                )
            }.getOrNull()
        }
        // Every part of this state comes from the same preferences snapshot, so adapter, profile,
        // settings and baseline are always mutually consistent within one emission.
        PersistedState(adapter, profile, settings, baseline)
    }

    /**
     * Replaces the single stored baseline; null removes it. The short keys here must match both
     * the reader in stateFlow and the baseline block in exportBackupJson.
     */
    suspend fun saveBaseline(baseline: BaselineSnapshot?) {
        // The whole update runs inside one edit call, so collectors of stateFlow see either the
        // old baseline or the new one and never a partial object.
        context.dataStore.edit { prefs ->
            if (baseline == null) {
                prefs.remove(Keys.BASELINE_JSON)
                // return@edit leaves only the lambda. It ends the edit after the removal so that
                // no JSON is written for a null baseline.
                return@edit
            }
            prefs[Keys.BASELINE_JSON] = JSONObject().apply {
                put("savedAt", baseline.savedAt)
                put("pri", baseline.priPressMpa)
                put("sec", baseline.secPressMpa)
                put("temp", baseline.cvtTempC)
                put("ratio", baseline.gearRatio)
                // JSONObject.NULL keeps the key present with a JSON null value. The reader's
                // isNull check turns it back into a Kotlin null.
                put("ltftB1", baseline.ltftB1 ?: JSONObject.NULL)
                put("ltftB2", baseline.ltftB2 ?: JSONObject.NULL)
            }.toString()
        }
    }

    /**
     * Sets all seven adapter fields in one edit. The stored values fully replace the previous
     * config, including empty strings such as a blank device address.
     */
    suspend fun saveAdapterConfig(config: AdapterConfig) {
        context.dataStore.edit { prefs ->
            prefs[Keys.CONN_TYPE] = config.connectionType.name
            prefs[Keys.BT_NAME] = config.btDeviceName
            prefs[Keys.BT_ADDR] = config.btDeviceAddress
            prefs[Keys.WIFI_HOST] = config.wifiHost
            prefs[Keys.WIFI_PORT] = config.wifiPort
            prefs[Keys.AUTO_RECONNECT] = config.autoReconnect
            prefs[Keys.USB_BAUD_RATE] = config.usbBaudRate
        }
    }

    /**
     * Stores the profile id plus all ten addresses. On the next read the stored addresses override
     * the preset's, even where they were equal when saved, so the preset's own address values no
     * longer apply to this profile.
     */
    suspend fun saveVehicleProfile(profile: VehicleProfile) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROFILE_ID] = profile.id
            prefs[Keys.ECM_TX] = profile.addresses.ecmTx
            prefs[Keys.ECM_RX] = profile.addresses.ecmRx
            prefs[Keys.CVT_TX] = profile.addresses.cvtTx
            prefs[Keys.CVT_RX] = profile.addresses.cvtRx
            prefs[Keys.ABS_TX] = profile.addresses.absTx
            prefs[Keys.ABS_RX] = profile.addresses.absRx
            prefs[Keys.SRS_TX] = profile.addresses.srsTx
            prefs[Keys.SRS_RX] = profile.addresses.srsRx
            prefs[Keys.BCM_TX] = profile.addresses.bcmTx
            prefs[Keys.BCM_RX] = profile.addresses.bcmRx
        }
    }

    /**
     * Writes every AppSettings field in one edit, re-encoding the three lists as complete JSON
     * arrays. Callers must pass a full settings object, because any field left at a default value
     * overwrites what was stored.
     */
    suspend fun saveAppSettings(settings: AppSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.FONT_SCALE] = settings.fontScale
            prefs[Keys.KEEP_SCREEN_ON] = settings.keepScreenOn
            prefs[Keys.FUEL_CORRECTION] = settings.fuelCorrectionPercent
            prefs[Keys.POLLING_MS] = settings.pollingIntervalMs
            prefs[Keys.TRIP_DISTANCE_KM] = settings.tripDistanceKm
            prefs[Keys.TRIP_FUEL_LITERS] = settings.tripFuelLiters
            prefs[Keys.TEMP_UNIT] = settings.units.tempUnit.name
            prefs[Keys.SPEED_UNIT] = settings.units.speedUnit.name
            prefs[Keys.PRESSURE_UNIT] = settings.units.pressureUnit.name
            prefs[Keys.VOICE_ALERTS] = settings.voiceAlertsEnabled
            prefs[Keys.SPEED_SOURCE] = settings.speedSource.name
            prefs[Keys.THEME_MODE] = settings.themeMode.name
            prefs[Keys.APP_LANGUAGE] = settings.language.name
            prefs[Keys.GAS_PRICE_PETROL] = settings.gasPrices.petrolPerLiter
            prefs[Keys.GAS_PRICE_GAS] = settings.gasPrices.gasPerLiter
            prefs[Keys.GAS_FILTER_KM_SINCE] = settings.gasMaintenance.kmSinceFilter
            prefs[Keys.GAS_FILTER_INTERVAL] = settings.gasMaintenance.filterIntervalKm
            prefs[Keys.GAS_KM_TOTAL] = settings.gasMaintenance.kmOnGasTotal
            prefs[Keys.GAS_FILTER_INSTALLED_AT] = settings.gasMaintenance.filterInstalledAt
            prefs[Keys.GAS_FILTER_INTERVAL_MONTHS] = settings.gasMaintenance.filterIntervalMonths
            prefs[Keys.VOICE_WARN_C] = settings.voiceThermalWarnC
            prefs[Keys.VOICE_DANGER_C] = settings.voiceThermalDangerC
            prefs[Keys.VOICE_ECT_WARN_C] = settings.voiceEctWarnC
            prefs[Keys.VOICE_ECT_DANGER_C] = settings.voiceEctDangerC
            // Tiles round-trip only if they contain no commas and no leading or trailing spaces,
            // because the reader splits on commas and trims each part.
            prefs[Keys.HOME_TILES] = settings.homeTiles.joinToString(",")
            prefs[Keys.ODOMETER_KM] = settings.odometerKm
            // An empty list is stored as "[]", which parses back to an empty list rather than
            // hitting the blank-string shortcut.
            prefs[Keys.GAS_REFUELS] = refuelsToJson(settings.gasRefuels)
            prefs[Keys.GAS_TUNE_HISTORY] = tuneHistoryToJson(settings.gasTuneHistory)
            prefs[Keys.GAS_BALLOON_LITERS] = settings.gasBalloonLiters
            prefs[Keys.GAS_LEAN_THRESHOLD] = settings.gasLeanThresholdPct
            prefs[Keys.GAS_LEAN_DURATION] = settings.gasLeanDurationSec
            prefs[Keys.GAS_MANUAL_PRESSURE] = settings.gasManualReadings.pressureBar
            prefs[Keys.GAS_MANUAL_TEMP] = settings.gasManualReadings.reducerTempC
            prefs[Keys.GAS_MANUAL_SAVED_AT] = settings.gasManualReadings.savedAt
            prefs[Keys.GAS_TUNE_SNAPSHOTS] = tuneSnapshotsToJson(settings.gasTuneSnapshots)
            prefs[Keys.AUTO_VIN_PROFILE] = settings.autoSelectProfileByVin
            prefs[Keys.OBD_UNIVERSAL_MODE] = settings.obdUniversalMode
            prefs[Keys.ALERT_RULES] = settings.alertRulesJson
            prefs[Keys.TRIGGER_LOG_ENABLED] = settings.triggerLogEnabled
            prefs[Keys.MAINTENANCE_MARKS] = settings.maintenanceMarksJson
        }
    }

    /**
     * Builds the backup from the state passed in, not from DataStore, so the file reflects what
     * the caller holds. org.json's put rejects NaN and infinite doubles with JSONException, so
     * such a value in any double setting aborts the export before the file is written.
     */
    @Throws(JSONException::class)
    fun exportBackupJson(state: PersistedState): File {
        // mkdirs does nothing when the folder already exists. This app-specific external folder
        // and the file name below are the same path that importBackupJson reads.
        val backupDir = File(context.getExternalFilesDir(null), "backups").apply { mkdirs() }
        // Because the name is fixed, each export overwrites the previous backup.
        val backupFile = File(backupDir, "nissan_consult_backup.json")
        val c = state.adapterConfig
        val p = state.vehicleProfile
        val s = state.appSettings
        // The backup uses its own long key names, which differ from the DataStore key names.
        // importBackupJson reads exactly these names, so any rename has to be made on both sides.
        val json = JSONObject().apply {
            put("version", 2)
            put("profileId", p.id)
            put("connectionType", c.connectionType.name)
            put("btDeviceName", c.btDeviceName)
            put("btDeviceAddress", c.btDeviceAddress)
            put("wifiHost", c.wifiHost)
            put("wifiPort", c.wifiPort)
            put("autoReconnect", c.autoReconnect)
            put("usbBaudRate", c.usbBaudRate)
            put("ecmTx", p.addresses.ecmTx); put("ecmRx", p.addresses.ecmRx)
            put("cvtTx", p.addresses.cvtTx); put("cvtRx", p.addresses.cvtRx)
            put("absTx", p.addresses.absTx); put("absRx", p.addresses.absRx)
            put("srsTx", p.addresses.srsTx); put("srsRx", p.addresses.srsRx)
            put("bcmTx", p.addresses.bcmTx); put("bcmRx", p.addresses.bcmRx)
            // The float is widened to double for JSON, and import narrows it back with toFloat,
            // which round-trips exactly. For example, 1.1f is written as 1.100000023841858 and
            // read back as 1.1f.
            put("fontScale", s.fontScale.toDouble())
            put("keepScreenOn", s.keepScreenOn)
            put("fuelCorrectionPercent", s.fuelCorrectionPercent)
            put("pollingIntervalMs", s.pollingIntervalMs)
            put("tripDistanceKm", s.tripDistanceKm)
            put("tripFuelLiters", s.tripFuelLiters)
            put("tempUnit", s.units.tempUnit.name)
            put("speedUnit", s.units.speedUnit.name)
        put("pressureUnit", s.units.pressureUnit.name)
        put("voiceAlertsEnabled", s.voiceAlertsEnabled)
        put("speedSource", s.speedSource.name)
        put("themeMode", s.themeMode.name)
        put("language", s.language.name)
        put("autoSelectProfileByVin", s.autoSelectProfileByVin)
        put("obdUniversalMode", s.obdUniversalMode)
        put("alertRulesJson", s.alertRulesJson)
        put("triggerLogEnabled", s.triggerLogEnabled)
        put("maintenanceMarksJson", s.maintenanceMarksJson)
        put("voiceThermalWarnC", s.voiceThermalWarnC)
        put("voiceThermalDangerC", s.voiceThermalDangerC)
        put("voiceEctWarnC", s.voiceEctWarnC)
        put("voiceEctDangerC", s.voiceEctDangerC)
        // Same comma-joined form as the HOME_TILES key, split and trimmed the same way on import.
        put("homeTiles", s.homeTiles.joinToString(","))
        put("odometerKm", s.odometerKm)
        put("gasPricePetrol", s.gasPrices.petrolPerLiter)
        put("gasPriceGas", s.gasPrices.gasPerLiter)
        put("gasBalloonLiters", s.gasBalloonLiters)
        put("gasLeanThresholdPct", s.gasLeanThresholdPct)
        put("gasLeanDurationSec", s.gasLeanDurationSec)
        put("gasFilterKmSince", s.gasMaintenance.kmSinceFilter)
        put("gasFilterIntervalKm", s.gasMaintenance.filterIntervalKm)
        put("gasKmOnGasTotal", s.gasMaintenance.kmOnGasTotal)
        put("gasFilterInstalledAt", s.gasMaintenance.filterInstalledAt)
        put("gasFilterIntervalMonths", s.gasMaintenance.filterIntervalMonths)
        put("gasManualPressure", s.gasManualReadings.pressureBar)
        put("gasManualTemp", s.gasManualReadings.reducerTempC)
        put("gasManualSavedAt", s.gasManualReadings.savedAt)
        // The three lists are stored as strings that contain JSON, not as nested arrays. The file
        // therefore holds escaped JSON text, which import reads with optString and decodes with
        // the parse helpers.
        put("gasRefuels", refuelsToJson(s.gasRefuels))
        put("gasTuneHistory", tuneHistoryToJson(s.gasTuneHistory))
        put("gasTuneSnapshots", tuneSnapshotsToJson(s.gasTuneSnapshots))
        // The baseline block is left out when the state has none. Its short keys match the
        // saveBaseline format and the isNull handling on import.
        state.baseline?.let { b ->
                put("baseline", JSONObject().apply {
                    put("savedAt", b.savedAt)
                    put("pri", b.priPressMpa)
                    put("sec", b.secPressMpa)
                    put("temp", b.cvtTempC)
                    put("ratio", b.gearRatio)
                    put("ltftB1", b.ltftB1 ?: JSONObject.NULL)
                    put("ltftB2", b.ltftB2 ?: JSONObject.NULL)
                })
            }
        }
        // Pretty-printed with an indent of 2. writeText replaces any existing content of the file.
        backupFile.writeText(json.toString(2))
        return backupFile
    }

    /**
     * Any failure, whether a missing file, invalid JSON or a DataStore write error, is returned as
     * a failed Result instead of thrown.
     */
    suspend fun importBackupJson(): Result<PersistedState> = runCatching {
        val backupDir = File(context.getExternalFilesDir(null), "backups")
        val backupFile = File(backupDir, "nissan_consult_backup.json")
        // isFile is false both for a missing path and for a directory, so either case fails with
        // this message.
        if (!backupFile.isFile) throw IllegalArgumentException("Файл резервной копии не найден")
        // Invalid JSON throws here, before any preference is touched, because all writes happen
        // only after the whole file has been parsed and every object built.
        val json = JSONObject(backupFile.readText())
        // Each opt call supplies the same fallback as stateFlow, so keys missing from a partial
        // file behave exactly like unset preferences. Profile addresses again override the preset
        // selected by profileId.
        val base = VehiclePresets.byId(json.optString("profileId", VehiclePresets.teanaJ32Vq25.id))
        val profile = base.copy(
            addresses = CanModuleAddresses(
                ecmTx = json.optString("ecmTx", base.addresses.ecmTx),
                ecmRx = json.optString("ecmRx", base.addresses.ecmRx),
                cvtTx = json.optString("cvtTx", base.addresses.cvtTx),
                cvtRx = json.optString("cvtRx", base.addresses.cvtRx),
                absTx = json.optString("absTx", base.addresses.absTx),
                absRx = json.optString("absRx", base.addresses.absRx),
                srsTx = json.optString("srsTx", base.addresses.srsTx),
                srsRx = json.optString("srsRx", base.addresses.srsRx),
                bcmTx = json.optString("bcmTx", base.addresses.bcmTx),
                bcmRx = json.optString("bcmRx", base.addresses.bcmRx),
            ),
        )
        // optString without a default returns "" for a missing key. No enum constant has an empty
        // name, so the lookup falls back to BLUETOOTH_CLASSIC.
        val connType = ConnectionType.entries.firstOrNull { it.name == json.optString("connectionType") }
            ?: ConnectionType.BLUETOOTH_CLASSIC
        val adapter = AdapterConfig(
            connectionType = connType,
            btDeviceName = json.optString("btDeviceName", "DIYER_diag"),
            btDeviceAddress = json.optString("btDeviceAddress", ""),
            wifiHost = json.optString("wifiHost", "192.168.0.10"),
            wifiPort = json.optInt("wifiPort", 35_000),
            autoReconnect = json.optBoolean("autoReconnect", false),
            usbBaudRate = json.optInt("usbBaudRate", 38_400),
        )
        val units = UnitPreferences(
            tempUnit = TempUnit.entries.firstOrNull { it.name == json.optString("tempUnit") } ?: TempUnit.CELSIUS,
            speedUnit = SpeedUnit.entries.firstOrNull { it.name == json.optString("speedUnit") } ?: SpeedUnit.KMH,
            pressureUnit = PressureUnit.entries.firstOrNull { it.name == json.optString("pressureUnit") } ?: PressureUnit.MPA,
        )
        val settings = AppSettings(
            fontScale = json.optDouble("fontScale", 1.0).toFloat(),
            keepScreenOn = json.optBoolean("keepScreenOn", true),
            fuelCorrectionPercent = json.optDouble("fuelCorrectionPercent", 0.0),
            pollingIntervalMs = json.optLong("pollingIntervalMs", 350L),
            tripDistanceKm = json.optDouble("tripDistanceKm", 0.0),
            tripFuelLiters = json.optDouble("tripFuelLiters", 0.0),
            voiceAlertsEnabled = json.optBoolean("voiceAlertsEnabled", true),
            speedSource = SpeedSource.entries.firstOrNull { it.name == json.optString("speedSource") } ?: SpeedSource.ECM,
            units = units,
            themeMode = ThemeMode.entries.firstOrNull { it.name == json.optString("themeMode") } ?: ThemeMode.SYSTEM,
            language = AppLanguage.entries.firstOrNull { it.name == json.optString("language") } ?: AppLanguage.RU,
            gasPrices = GasPrices(
                petrolPerLiter = json.optDouble("gasPricePetrol", 56.0),
                gasPerLiter = json.optDouble("gasPriceGas", 24.0),
            ),
            gasMaintenance = GasMaintenance(
                kmSinceFilter = json.optDouble("gasFilterKmSince", 0.0),
                filterIntervalKm = json.optDouble("gasFilterIntervalKm", 15_000.0),
                kmOnGasTotal = json.optDouble("gasKmOnGasTotal", 0.0),
                filterInstalledAt = json.optLong("gasFilterInstalledAt", 0L),
                filterIntervalMonths = json.optInt("gasFilterIntervalMonths", 12),
            ),
            voiceThermalWarnC = json.optInt("voiceThermalWarnC", 90),
            voiceThermalDangerC = json.optInt("voiceThermalDangerC", 110),
            voiceEctWarnC = json.optInt("voiceEctWarnC", 105),
            voiceEctDangerC = json.optInt("voiceEctDangerC", 118),
            homeTiles = json.optString("homeTiles", "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
            odometerKm = json.optDouble("odometerKm", 0.0),
            gasRefuels = parseRefuels(json.optString("gasRefuels", "")),
            gasTuneHistory = parseTuneHistory(json.optString("gasTuneHistory", "")),
            gasBalloonLiters = json.optDouble("gasBalloonLiters", 60.0),
            gasLeanThresholdPct = json.optDouble("gasLeanThresholdPct", 15.0),
            gasLeanDurationSec = json.optInt("gasLeanDurationSec", 30),
            gasManualReadings = GasManualReadings(
                pressureBar = json.optDouble("gasManualPressure", 0.0),
                reducerTempC = json.optDouble("gasManualTemp", 0.0),
                savedAt = json.optLong("gasManualSavedAt", 0L),
            ),
            gasTuneSnapshots = parseTuneSnapshots(json.optString("gasTuneSnapshots", "")),
            autoSelectProfileByVin = json.optBoolean("autoSelectProfileByVin", true),
            obdUniversalMode = json.optBoolean("obdUniversalMode", false),
            alertRulesJson = json.optString("alertRulesJson", ""),
            triggerLogEnabled = json.optBoolean("triggerLogEnabled", false),
            maintenanceMarksJson = json.optString("maintenanceMarksJson", ""),
        )
        // optJSONObject returns null when "baseline" is absent or is not an object, and in both
        // cases no baseline is built.
        val bJson = json.optJSONObject("baseline")
        val baseline = bJson?.let {
            BaselineSnapshot(
                savedAt = it.optLong("savedAt", 0L),
                priPressMpa = it.optDouble("pri", 0.0),
                secPressMpa = it.optDouble("sec", 0.0),
                cvtTempC = it.optDouble("temp", 0.0),
                gearRatio = it.optDouble("ratio", 0.0),
                ltftB1 = if (it.isNull("ltftB1")) null else it.optDouble("ltftB1"),
                ltftB2 = if (it.isNull("ltftB2")) null else it.optDouble("ltftB2"),
            )
        }
        // Written as four separate edits in this order. stateFlow may emit between them, so a
        // collector can briefly see imported groups next to previous ones.
        saveAdapterConfig(adapter)
        saveVehicleProfile(profile)
        saveAppSettings(settings)
        // saveBaseline is called only when the file contains a baseline object, so a file without
        // one leaves the stored baseline key as it is.
        if (baseline != null) saveBaseline(baseline)
        // The returned state is built from the parsed values, not re-read from DataStore.
        PersistedState(adapter, profile, settings, baseline)
    }

    /**
     * Each snapshot becomes an object with id, ts and a cells array, and each cell uses the short
     * keys rpm, load, p, g, ps and gs. parseTuneSnapshots reads the same names, so both must
     * change together.
     */
    private fun tuneSnapshotsToJson(items: List<GasTuneSnapshot>): String {
        val arr = JSONArray()
        for (s in items) {
            val cells = JSONArray()
            for (c in s.cells) {
                cells.put(JSONObject().apply {
                    put("rpm", c.rpmBand)
                    put("load", c.loadBand)
                    put("p", c.petrolLtft)
                    put("g", c.gasLtft)
                    put("ps", c.petrolSamples)
                    put("gs", c.gasSamples)
                })
            }
            arr.put(JSONObject().apply {
                put("id", s.id)
                put("ts", s.savedAt)
                put("cells", cells)
            })
        }
        return arr.toString()
    }

    /**
     * Null or blank input returns an empty list without parsing. Invalid JSON discards all
     * snapshots through getOrDefault instead of failing stateFlow or the import.
     */
    private fun parseTuneSnapshots(raw: String?): List<GasTuneSnapshot> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A snapshot without a cells array is kept with zero cells instead of being
                // dropped.
                val cellsArr = o.optJSONArray("cells") ?: JSONArray()
                // Non-object entries inside cells are skipped, and missing numeric fields read as
                // 0. Example: [{"rpm":2},5] yields one cell with rpm 2 and the other fields 0.
                val cells = (0 until cellsArr.length()).mapNotNull { j ->
                    val c = cellsArr.optJSONObject(j) ?: return@mapNotNull null
                    GasTuneCell(
                        rpmBand = c.optInt("rpm", 0),
                        loadBand = c.optInt("load", 0),
                        petrolLtft = c.optDouble("p", 0.0),
                        gasLtft = c.optDouble("g", 0.0),
                        petrolSamples = c.optInt("ps", 0),
                        gasSamples = c.optInt("gs", 0),
                    )
                }
                // Missing id or ts read as 0, so several damaged entries can share id 0.
                GasTuneSnapshot(
                    id = o.optLong("id", 0L),
                    savedAt = o.optLong("ts", 0L),
                    cells = cells,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes one object per refuel with the keys ts, liters, price and odo, in list order.
     */
    private fun refuelsToJson(items: List<GasRefuel>): String {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                put("ts", it.timestamp); put("liters", it.liters)
                put("price", it.pricePerLiter); put("odo", it.odometerKm)
            })
        }
        return arr.toString()
    }

    /**
     * Same rules as the other parsers: null or blank gives an empty list, invalid JSON gives an
     * empty list, and non-object items are skipped.
     */
    private fun parseRefuels(raw: String?): List<GasRefuel> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // The arguments are positional, so they depend on GasRefuel's parameter order.
                // refuelsToJson fills ts, liters, price and odo from timestamp, liters,
                // pricePerLiter and odometerKm.
                GasRefuel(o.optLong("ts", 0L), o.optDouble("liters", 0.0),
                    o.optDouble("price", 0.0), o.optDouble("odo", 0.0))
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes one object per record with the keys ts, cells, delta, severity and verdict.
     * parseTuneHistory reads the same keys.
     */
    private fun tuneHistoryToJson(items: List<GasTuneRecord>): String {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                // parseTuneHistory reads "cells" back with optInt, so the value written here is
                // treated as a number.
                put("ts", it.timestamp); put("cells", it.cells)
                put("delta", it.meanDelta); put("severity", it.severity)
                put("verdict", it.verdict)
            })
        }
        return arr.toString()
    }

    /**
     * Null or blank input gives an empty list, invalid JSON gives an empty list, and array items
     * that are not objects are skipped.
     */
    private fun parseTuneHistory(raw: String?): List<GasTuneRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // A missing verdict reads as an empty string, and missing numbers read as 0.
                // Arguments are positional, as in parseRefuels.
                GasTuneRecord(o.optLong("ts", 0L), o.optInt("cells", 0),
                    o.optDouble("delta", 0.0), o.optInt("severity", 0),
                    o.optString("verdict", ""))
            }
        }.getOrDefault(emptyList())
    }
}
