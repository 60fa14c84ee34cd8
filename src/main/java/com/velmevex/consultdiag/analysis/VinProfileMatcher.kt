package com.velmevex.consultdiag.analysis

import com.velmevex.consultdiag.model.VehiclePresets
import com.velmevex.consultdiag.model.VehicleProfile
import java.util.Locale

/**
 * Подбирает профиль модуля по VIN.
 *
 * VIN по ISO 3779 — 17 символов:
 *   WMI (1-3)    — производитель.
 *   VDS (4-9)    — модель/кузов/двигатель.
 *   VIS (10-17)  — серийный номер и год.
 *
 * Для Nissan модель ищется по коду кузова в VIN, для остальных марок
 * профиль выбирается по производителю (WMI).
 */
object VinProfileMatcher {

    /**
     * match produces only 90, 70, 60 or 40.
     */
    data class Match(
        val profile: VehicleProfile,
        val confidence: Int,       // 0..100
        val reasonRu: String,      // короткое объяснение для UI
    )

    /** WMI → марка. */
    private val WMI_NISSAN   = setOf("JN1", "JN3", "JN8", "JNK", "JNR", "SJN",
                                     "3N1", "5N1", "VSK", "JPC")
    private val WMI_TOYOTA   = setOf("JTD", "JTE", "JTM", "JTN", "JT2", "JT3",
                                     "JT4", "JT5", "4T1", "5TD")
    private val WMI_HONDA    = setOf("JHM", "JH4", "JHL", "1HG", "2HG", "3HG",
                                     "5FN")
    private val WMI_HYUNDAI  = setOf("KNA", "KNC", "KMH", "KM8", "5NP", "5NM")
    private val WMI_VAG      = setOf("WVW", "WV1", "WV2", "WAU", "WUA", "TMB",
                                     "VSS")
    private val WMI_RENAULT  = setOf("VF1", "VF3", "VF6", "X7L", "UU1", "L5Y")
    private val WMI_MITSUBISHI = setOf("4A3", "4A4", "JA3", "JA4", "JMB", "JMY")
    private val WMI_SUBARU   = setOf("JF1", "JF2", "4S3", "4S4")
    private val WMI_BMW      = setOf("WBA", "WBS", "WDB", "WDD", "WDC")
    private val WMI_GM       = setOf("1G1", "1GC", "1GT", "2G1", "3G1", "KL4", "KL1",
                                     "W0L")

    /** Очистка VIN: верхний регистр, только латинские буквы и цифры, не более 17 символов. */
    fun normalize(vin: String): String =
        vin.trim().uppercase(Locale.US).filter { it in 'A'..'Z' || it in '0'..'9' }.take(17)

    /** VIN принимается при длине 17 и без запрещённых букв (I, O, Q — ISO 3779). */
    fun isValidVin(vin: String): Boolean {
        // normalize drops separators and cuts to 17, so "JN1-..." with dashes, or 18 letters and
        // digits, can still pass as 17.
        val v = normalize(vin)
        if (v.length != 17) return false
        // Допускаем все A-Z, кроме I/O/Q (ISO 3779 исключает их из-за путаницы).
        return v.all { it in 'A'..'Z' || it in '0'..'9' } &&
                v.none { it == 'I' || it == 'O' || it == 'Q' }
    }

    /**
     * Главная функция. По VIN подбирает профиль с указанием уверенности.
     * Возвращает null, если VIN некорректен или профиль не найден.
     */
    fun match(vin: String, profiles: List<VehicleProfile> = VehiclePresets.all): Match? {
        if (!isValidVin(vin)) return null
        // A valid VIN is exactly 17 characters after normalizing, so both substrings are in range.
        val v = normalize(vin)
        val wmi = v.substring(0, 3)
        val vds = v.substring(3, 9)

        // ── Nissan: точное определение J32 vs J11 ───────────────────────────────
        if (wmi in WMI_NISSAN) {
            // Ищем код кузова в VDS или во всём VIN.
            val isJ32 = vds.contains("J32") ||
                        v.contains("J32")
            val isJ11 = vds.contains("J11") ||
                        v.contains("J11")
            val isT32 = vds.contains("T32") ||
                        v.contains("T32")

            // J11 or T32 is checked before J32, so a VIN containing both codes gets the Qashqai
            // profile. With no body code found, the Teana id is still chosen.
            val preferredId = when {
                isJ11 || isT32 -> "qashqai_j11_t32"
                isJ32          -> "teana_j32_vq25"
                else           -> "teana_j32_vq25"
            }
            // If the preferred id is missing from profiles, this falls to the 40-confidence Teana
            // fallback. If Teana is missing too, no WMI set below lists a Nissan WMI, so the
            // result is null.
            val profile = byId(profiles, preferredId)
            if (profile != null) {
                // 90 when a body code was found, 60 when Teana was only the default.
                val confidence = when {
                    isJ11 || isT32 || isJ32 -> 90
                    else                    -> 60
                }
                return Match(
                    profile    = profile,
                    confidence = confidence,
                    reasonRu   = "WMI $wmi + VDS $vds → ${profile.name}",
                )
            }
            // Если по VDS не поняли — отдаём Teana J32 как базовый Nissan.
            byId(profiles, "teana_j32_vq25")?.let {
                return Match(it, 40, "WMI $wmi — модель не распознана, выбран базовый Nissan-профиль")
            }
        }

        // ── Прочие марки — определяем по WMI ────────────────────────────────────
        val match: VehicleProfile? = when {
            // The WMI sets do not overlap, so branch order does not change the result.
            wmi in WMI_TOYOTA     -> byId(profiles, "toyota_lexus_can")
            wmi in WMI_HONDA      -> byId(profiles, "honda_acura_can")
            wmi in WMI_HYUNDAI    -> byId(profiles, "hyundai_kia_can")
            wmi in WMI_VAG        -> byId(profiles, "vag_can")
            wmi in WMI_RENAULT    -> byId(profiles, "renault_lada_can")
            wmi in WMI_MITSUBISHI -> byId(profiles, "mitsubishi_can")
            wmi in WMI_SUBARU     -> byId(profiles, "subaru_can")
            wmi in WMI_BMW        -> byId(profiles, "bmw_mb_can")
            wmi in WMI_GM         -> byId(profiles, "gm_opel_can")
            else                  -> null
        }
        if (match != null) {
            return Match(match, 70, "WMI $wmi определяет производителя → ${match.name}")
        }

        return null
    }

    /**
     * With duplicate ids, the first profile in the list wins.
     */
    private fun byId(profiles: List<VehicleProfile>, id: String): VehicleProfile? =
        profiles.firstOrNull { it.id == id }
}
