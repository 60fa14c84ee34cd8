/*
 * Holds the app's user settings as one immutable value with a default for every field, so a bare
 * AppSettings() yields a full starting configuration. Fields are grouped by concern: display,
 * polling, trip, voice alerts, units, theme, language, gas monitoring and stored alert or
 * maintenance data kept as plain strings.
 */
package com.velmevex.consultdiag.model

/**
 * Settings change by copy(field = value), which keeps every other field, and data-class equality
 * compares all fields, including the lists and nested values. The constructor checks no ranges and
 * does not enforce warn below danger, though the defaults keep that order (90 below 110, 105 below
 * 118), so whatever values are passed are kept as given.
 */
data class AppSettings(
    // Display
    val fontScale:            Float  = 1.0f,
    val keepScreenOn:         Boolean = true,

    // Fuel calibration
    val fuelCorrectionPercent: Double = 0.0,

    // Polling
    /** Интервал опроса ЭБУ (ms). */
    val pollingIntervalMs: Long = 350L,

    // Trip
    val tripDistanceKm: Double = 0.0,
    val tripFuelLiters: Double = 0.0,

    // Alerts
    val voiceAlertsEnabled: Boolean = true,

    // Speed source
    val speedSource: SpeedSource = SpeedSource.ECM,

    // Units
    val units: UnitPreferences = UnitPreferences(),

    // Theme
    val themeMode: ThemeMode = ThemeMode.SYSTEM,

    // UI language
    val language: AppLanguage = AppLanguage.RU,

    // ── Gas monitor ───────────────────────────────────────────────────────────
    val gasPrices:             GasPrices      = GasPrices(),
    val gasMaintenance:        GasMaintenance = GasMaintenance(),

    // ── Voice alerts: thermal thresholds (°C) ─────────────────────────────────
    val voiceThermalWarnC:    Int = 90,
    val voiceThermalDangerC:  Int = 110,
    val voiceEctWarnC:        Int = 105,
    val voiceEctDangerC:      Int = 118,

    // ── Home tiles ────────────────────────────────────────────────────────────
    val homeTiles:            List<String> = emptyList(),

    // ── Accumulated odometer ─────────────────────────────────────────────────
    val odometerKm:           Double = 0.0,

    // ── Gas records ───────────────────────────────────────────────────────────
    val gasRefuels:           List<GasRefuel>        = emptyList(),
    val gasTuneHistory:       List<GasTuneRecord>    = emptyList(),
    val gasBalloonLiters:     Double = 60.0,
    val gasLeanThresholdPct:  Double = 15.0,
    val gasLeanDurationSec:   Int    = 30,
    val gasManualReadings:    GasManualReadings = GasManualReadings(),
    val gasTuneSnapshots:     List<GasTuneSnapshot> = emptyList(),

    val autoSelectProfileByVin: Boolean = true,

    val obdUniversalMode: Boolean = false,

    val alertRulesJson:      String  = "",
    val triggerLogEnabled:   Boolean = false,
    val maintenanceMarksJson: String = ""
)
