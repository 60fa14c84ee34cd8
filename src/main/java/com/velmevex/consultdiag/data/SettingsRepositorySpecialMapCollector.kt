package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.Preferences

import com.velmevex.consultdiag.data.SettingsRepository.Keys as K
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.AppLanguage
import com.velmevex.consultdiag.model.AppSettings
import com.velmevex.consultdiag.model.BaselineSnapshot
import com.velmevex.consultdiag.model.CanModuleAddresses
import com.velmevex.consultdiag.model.ConnectionType
import com.velmevex.consultdiag.model.GasMaintenance
import com.velmevex.consultdiag.model.GasManualReadings
import com.velmevex.consultdiag.model.GasPrices
import com.velmevex.consultdiag.model.PressureUnit
import com.velmevex.consultdiag.model.SpeedSource
import com.velmevex.consultdiag.model.SpeedUnit
import com.velmevex.consultdiag.model.TempUnit
import com.velmevex.consultdiag.model.ThemeMode
import com.velmevex.consultdiag.model.UnitPreferences
import com.velmevex.consultdiag.model.VehiclePresets

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/**
 * Turns each stored preferences snapshot into a [PersistedState], using defaults
 * for missing or unparsable values.
 */
class SettingsRepositorySpecialMapCollector(
    private val collector: FlowCollector<PersistedState>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // valueOf("") throws, so a missing key and an unrecognised stored name both fall back to
        // BLUETOOTH_CLASSIC through runCatching.
        val connType = runCatching { ConnectionType.valueOf(prefs[K.CONN_TYPE] ?: "") }
            .getOrDefault(ConnectionType.BLUETOOTH_CLASSIC)
        val adapter = AdapterConfig(
            type = connType,
            bluetoothName = prefs[K.BT_NAME] ?: "DIYER_diag",
            bluetoothAddress = prefs[K.BT_ADDR] ?: "",
            wifiHost = prefs[K.WIFI_HOST] ?: "192.168.0.10",
            wifiPort = prefs[K.WIFI_PORT] ?: 35000,
            autoReconnect = prefs[K.AUTO_RECONNECT] ?: false,
            usbBaudRate = prefs[K.USB_BAUD_RATE] ?: 38400
        )
        // An absent profile id selects VehiclePresets.teanaJ32Vq25, whose addresses then fill any
        // unset CAN key.
        val profileId = prefs[K.PROFILE_ID] ?: VehiclePresets.teanaJ32Vq25.id
        val baseProfile = VehiclePresets.byId(profileId)
        // Each address is overridden on its own, so storing only ecmTx keeps the other nine from
        // the preset.
        val addresses = CanModuleAddresses(
            ecmTx = prefs[K.ECM_TX] ?: baseProfile.addresses.ecmTx,
            ecmRx = prefs[K.ECM_RX] ?: baseProfile.addresses.ecmRx,
            cvtTx = prefs[K.CVT_TX] ?: baseProfile.addresses.cvtTx,
            cvtRx = prefs[K.CVT_RX] ?: baseProfile.addresses.cvtRx,
            absTx = prefs[K.ABS_TX] ?: baseProfile.addresses.absTx,
            absRx = prefs[K.ABS_RX] ?: baseProfile.addresses.absRx,
            srsTx = prefs[K.SRS_TX] ?: baseProfile.addresses.srsTx,
            srsRx = prefs[K.SRS_RX] ?: baseProfile.addresses.srsRx,
            bcmTx = prefs[K.BCM_TX] ?: baseProfile.addresses.bcmTx,
            bcmRx = prefs[K.BCM_RX] ?: baseProfile.addresses.bcmRx
        )
        // copy keeps every other preset field and replaces only the addresses.
        val profile = baseProfile.copy(addresses = addresses)
        // Each unit falls back separately; an invalid speed name leaves temperature and pressure
        // as stored.
        val units = UnitPreferences(
            temperature = runCatching { TempUnit.valueOf(prefs[K.TEMP_UNIT] ?: "") }
                .getOrDefault(TempUnit.CELSIUS),
            speed = runCatching { SpeedUnit.valueOf(prefs[K.SPEED_UNIT] ?: "") }
                .getOrDefault(SpeedUnit.KMH),
            pressure = runCatching { PressureUnit.valueOf(prefs[K.PRESSURE_UNIT] ?: "") }
                .getOrDefault(PressureUnit.MPA)
        )
        val gasPrices = GasPrices(
            petrolPerLiter = prefs[K.GAS_PRICE_PETROL] ?: 56.0,
            gasPerLiter = prefs[K.GAS_PRICE_GAS] ?: 24.0
        )
        val maintenance = GasMaintenance(
            filterKmSinceService = prefs[K.GAS_FILTER_KM_SINCE] ?: 0.0,
            filterIntervalKm = prefs[K.GAS_FILTER_INTERVAL] ?: 15000.0,
            totalGasKm = prefs[K.GAS_KM_TOTAL] ?: 0.0,
            filterInstalledAt = prefs[K.GAS_FILTER_INSTALLED_AT] ?: 0L,
            filterIntervalMonths = prefs[K.GAS_FILTER_INTERVAL_MONTHS] ?: 12
        )
        // A missing or unknown language name gives RU. Home tiles are split on commas, trimmed,
        // and blanks dropped: " a, ,b" gives [a, b] and "" gives an empty list.
        val settings = AppSettings(
            fontScale = prefs[K.FONT_SCALE] ?: 1.0f,
            keepScreenOn = prefs[K.KEEP_SCREEN_ON] ?: true,
            fuelCorrectionPercent = prefs[K.FUEL_CORRECTION] ?: 0.0,
            historyPollingIntervalMs = prefs[K.POLLING_MS] ?: 350L,
            autoVoiceAlerts = prefs[K.VOICE_ALERTS] ?: true,
            speedSource = runCatching { SpeedSource.valueOf(prefs[K.SPEED_SOURCE] ?: "") }
                .getOrDefault(SpeedSource.ECM),
            units = units,
            themeMode = runCatching {
                ThemeMode.valueOf(prefs[K.THEME_MODE] ?: "")
            }.getOrDefault(ThemeMode.SYSTEM),
            language = prefs[K.APP_LANGUAGE]?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
                ?: AppLanguage.RU,
            gasPrices = gasPrices,
            gasMaintenance = maintenance,
            voiceTempWarnC = prefs[K.VOICE_WARN_C] ?: 90,
            voiceTempDangerC = prefs[K.VOICE_DANGER_C] ?: 110,
            voiceTempWarnF = prefs[K.VOICE_ECT_WARN_C] ?: 105,
            voiceTempDangerF = prefs[K.VOICE_ECT_DANGER_C] ?: 118,
            homeTiles = prefs[K.HOME_TILES]?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList(),
            odometerKm = prefs[K.ODOMETER_KM] ?: 0.0,
            refuels = repository.parseRefuels(prefs[K.GAS_REFUELS]),
            gasTuneHistory = repository.parseTuneHistory(prefs[K.GAS_TUNE_HISTORY]),
            cylinderVolumeLiters = prefs[K.GAS_BALLOON_LITERS] ?: 60.0,
            leanTrimThresholdPct = prefs[K.GAS_LEAN_THRESHOLD] ?: 15.0,
            leanTrimDurationSec = prefs[K.GAS_LEAN_DURATION] ?: 30,
            gasManual = GasManualReadings(
                pressureMpa = prefs[K.GAS_MANUAL_PRESSURE] ?: 0.0,
                etsPercent = prefs[K.GAS_MANUAL_TEMP] ?: 0.0,
                savedAt = prefs[K.GAS_MANUAL_SAVED_AT] ?: 0L
            ),
            gasTuneSnapshots = repository.parseTuneSnapshots(prefs[K.GAS_TUNE_SNAPSHOTS]),
            autoVinProfile = prefs[K.AUTO_VIN_PROFILE] ?: true,
            obdUniversalMode = prefs[K.OBD_UNIVERSAL_MODE] ?: false,
            alertRulesJson = prefs[K.ALERT_RULES] ?: "",
            tripLogEnabled = prefs[K.TRIGGER_LOG_ENABLED] ?: false,
            maintenanceMarks = prefs[K.MAINTENANCE_MARKS] ?: ""
        )
        // A missing key, malformed JSON or any other parse failure gives a null baseline instead
        // of failing the whole emission; absent numeric fields read as 0.0.
        val baseline = prefs[K.BASELINE_JSON]?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // leaves the trim value null rather than 0.0.
                BaselineSnapshot(
                    savedAt = o.optLong("savedAt", 0L),
                    primaryVacuum = o.optDouble("pri", 0.0),
                    referenceVacuum = o.optDouble("sec", 0.0),
                    intakeTempC = o.optDouble("temp", 0.0),
                    vacuumRatio = o.optDouble("ratio", 0.0),
                    ltftBank1 = if (o.isNull("ltftB1")) null else o.optDouble("ltftB1"),
                    ltftBank2 = if (o.isNull("ltftB2")) null else o.optDouble("ltftB2")
                )
            }.getOrNull()
        }
        // One PersistedState is emitted per Preferences snapshot, rebuilt in full each time.
        collector.emit(
            PersistedState(
                adapter = adapter,
                vehicleProfile = profile,
                settings = settings,
                gasBaseline = baseline
            )
        )
    }

}
