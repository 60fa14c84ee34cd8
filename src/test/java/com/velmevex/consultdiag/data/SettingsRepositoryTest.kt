/*
 * Checks that SettingsRepository keeps a fully non-default PersistedState, both through its four
 * save calls and stateFlow, and through a JSON backup export and import. Each test builds a
 * repository on the Robolectric application context and writes the shared `changed` state with the
 * private save helper, then reads the current value with stateFlow.first(). The backup tests
 * depend on the export writing one fixed file under the app's external files directory. The last
 * test deletes that file, then overwrites it with broken JSON, and checks that a failed import
 * leaves the stored settings as they were.
 */
package com.velmevex.consultdiag.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velmevex.consultdiag.model.*
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Application whose context the repository stores into and whose external
 * files directory holds the backup.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /**
     * Declared as a getter, so the application context is looked up on each use rather than
     * captured once when the test object is built.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** Every field differs from its default, so a field left out of a writer or reader fails the comparison. */
    private val changed = PersistedState(
        AdapterConfig(ConnectionType.WIFI, "OBDII", "AA:BB:CC:DD:EE:FF", "10.1.2.3", 23, true, 115_200),
        VehiclePresets.qashqaiJ11XtrailT32.copy(
            addresses = CanModuleAddresses("7DF", "7E9", "7E2", "7EA", "741", "761", "753", "773", "746", "766")
        ),
        AppSettings(
            fontScale = 1.3f, keepScreenOn = false, fuelCorrectionPercent = -4.5, pollingIntervalMs = 500L,
            tripDistanceKm = 12.5, tripFuelLiters = 1.25, voiceAlertsEnabled = false, speedSource = SpeedSource.ABS,
            units = UnitPreferences(TempUnit.FAHRENHEIT, SpeedUnit.MPH, PressureUnit.PSI),
            themeMode = ThemeMode.DARK, language = AppLanguage.EN,
            gasPrices = GasPrices(61.5, 27.25),
            gasMaintenance = GasMaintenance(1_200.0, 10_000.0, 5_400.0, 1_700_000_000_000L, 6),
            voiceThermalWarnC = 95, voiceThermalDangerC = 115, voiceEctWarnC = 100, voiceEctDangerC = 120,
            homeTiles = listOf("dtc", "settings"), odometerKm = 123_456.7,
            gasRefuels = listOf(GasRefuel(1_700_000_000_000L, 40.5, 27.1, 123_000.0)),
            gasTuneHistory = listOf(GasTuneRecord(1_700_000_100_000L, 12, 3.4, 1, "Беднее на газу")),
            gasBalloonLiters = 50.0, gasLeanThresholdPct = 12.0, gasLeanDurationSec = 45,
            gasManualReadings = GasManualReadings(1.2, 45.0, 1_700_000_200_000L),
            gasTuneSnapshots = listOf(GasTuneSnapshot(7L, 1_700_000_300_000L, listOf(GasTuneCell(2, 1, 3.5, 8.25, 20, 18)))),
            autoSelectProfileByVin = false, obdUniversalMode = true, alertRulesJson = "[{\"sensor\":\"ect\"}]",
            triggerLogEnabled = true, maintenanceMarksJson = "engine_oil|120000|1700000000000",
        ),
        BaselineSnapshot(1_234L, 0.71, 0.82, 78.5, 2.1, 3.5, null),
    )

    /**
     * Stores the state in its four parts. The equality checks below pass only if these four parts
     * together carry every field of PersistedState.
     */
    private suspend fun SettingsRepository.save(state: PersistedState) {
        saveAdapterConfig(state.adapterConfig)
        saveVehicleProfile(state.vehicleProfile)
        saveAppSettings(state.appSettings)
        saveBaseline(state.baseline)
    }

    @Test
    fun everyFieldSurvivesSaveAndLoad() = runBlocking {
        val repo = SettingsRepository(context)
        repo.save(changed)
        // first() takes the flow's current value after the saves; equality with `changed` needs
        // every field to be read back exactly as it was written.
        assertEquals(changed, repo.stateFlow.first())
    }

    @Test
    fun backupImportRestoresExportedState() = runBlocking {
        val repo = SettingsRepository(context)
        // exportBackupJson returns the file it wrote, and the test pins that path to
        // backups/nissan_consult_backup.json under the external files directory.
        val file = repo.exportBackupJson(changed)
        assertEquals(File(context.getExternalFilesDir(null), "backups/nissan_consult_backup.json"), file)
        // Defaults are stored before the import, so the import itself must restore every field
        // rather than the earlier save showing through.
        repo.save(PersistedState())

        // The import returns a Result. getOrThrow turns a failure into the test's error, and the
        // imported state must also become the flow's current value.
        assertEquals(changed, repo.importBackupJson().getOrThrow())
        assertEquals(changed, repo.stateFlow.first())
    }

    @Test
    fun missingOrMalformedBackupFailsAndKeepsSettings() = runBlocking {
        val repo = SettingsRepository(context)
        repo.save(changed)
        val file = File(context.getExternalFilesDir(null), "backups/nissan_consult_backup.json")
        // With the file gone, the import must come back as a failed Result rather than throw.
        file.delete()
        assertTrue(repo.importBackupJson().isFailure)

        file.parentFile!!.mkdirs()
        // Truncated JSON: the parse error must arrive as a JSONException inside the Result.
        file.writeText("{\"version\":2,\"wifiHost\":")
        assertTrue(repo.importBackupJson().exceptionOrNull() is JSONException)
        // Neither failed import may overwrite what was saved before.
        assertEquals(changed, repo.stateFlow.first())
    }
}
