package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.MutablePreferences
import com.velmevex.consultdiag.data.SettingsRepository.Keys.BASELINE_JSON
import com.velmevex.consultdiag.model.BaselineSnapshot
import org.json.JSONObject

internal class SaveBaselineBlock(
    private val baseline: BaselineSnapshot?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A null baseline clears the stored one
        if (baseline == null) {
            prefs.remove(BASELINE_JSON)
        } else {
            // The whole snapshot is stored as one JSON string under short keys such as "pri" and
            // "sec". Any reader must use the same key names.
            prefs[BASELINE_JSON] = JSONObject().apply {
                put("savedAt", baseline.savedAt)
                put("pri",   baseline.priPressMpa)
                put("sec",   baseline.secPressMpa)
                put("temp",  baseline.cvtTempC)
                put("ratio", baseline.gearRatio)
                // JSONObject.NULL keeps the key present with an explicit null. A plain null passed
                // to put would drop the key.
                put("ltftB1", baseline.ltftB1 ?: JSONObject.NULL)
                put("ltftB2", baseline.ltftB2 ?: JSONObject.NULL)
            }.toString()
        }
    }
}
