package com.velmevex.consultdiag.model

/**
 * Библиотека пресетов автомобилей.
 * Каждый пресет — полноценный [VehicleProfile].
 */
object VehiclePresets {

    // ─── Nissan / Infiniti ────────────────────────────────────────────────────

    val teanaJ32Vq25 = VehicleProfile(
        id             = "teana_j32_vq25",
        name           = "Nissan Teana J32 (2009) — VQ25DE 2.5 V6 / JF011E",
        model          = "Teana J32",
        year           = 2009,
        engineCode     = "VQ25DE",
        cylinderCount = 6,
        displacementL = 2.5,
        tankLiters = 70,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "Nissan Consult III"
    )

    /**
     * Presets are initialized in declaration order, so the all list must stay below them; declared
     * above them, it would pick up nulls. A preset left out of all is invisible to byId and
     * nissan. This one shares model, year and adapter with teanaJ32Vq25 and differs in engine
     * code, displacement and CVT generation (JF010E).
     */
    val teanaJ32Vq35 = VehicleProfile(
        id             = "teana_j32_vq35",
        name           = "Nissan Teana J32 (2009) — VQ35DE 3.5 V6 / JF010E",
        model = "Teana J32", year = 2009,
        engineCode     = "VQ35DE", cylinderCount = 6,
        displacementL = 3.5, tankLiters = 70,
        cvtGeneration  = CvtGeneration.JF010E,
        protocolName = "Nissan Consult III"
    )

    /**
     * The only J32 preset with hasAwd = true, and its model string carries 4WD, so it can be told
     * apart from the other two J32 entries. byId matches ids exactly, and an id no preset has
     * returns teanaJ32Vq25 instead of failing. Renaming an id therefore sends lookups of the old
     * id to that default without any error.
     */
    val teanaJ32Qr25 = VehicleProfile(
        id             = "teana_j32_qr25",
        name           = "Nissan Teana J32 (2009) — QR25DE 2.5 I4 4WD / JF011E",
        model = "Teana J32 4WD", year = 2009,
        hasAwd = true,
        engineCode     = "QR25DE", cylinderCount = 4,
        displacementL = 2.5, tankLiters = 70,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "Nissan Consult III"
    )

    /**
     * One profile stands for several models. engineCode names two engines, but cylinders,
     * displacement and tank hold a single set of numbers (4 cylinders, 2.0 L, 65 L). Anything
     * computed from those fields uses the same values for every model here. No brand is set, so it
     * takes the VehicleProfile default.
     */
    val muranoQashqaiXtrail = VehicleProfile(
        id             = "murano_qashqai_xtrail",
        name           = "Nissan Murano Z51 / Qashqai / X-Trail (Consult III)",
        model = "Murano / Qashqai / X-Trail",
        year           = 2010,
        hasAwd = true,
        engineCode     = "MR20DE / VQ35DE",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 65,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "Nissan Consult III"
    )

    /**
     * The first preset in all that sets isNissanProfile = true, and the protocol label adds (UDS). CVT
     * generation JF016E is also used by several non-Nissan presets below, so code keyed on cvtGeneration
     * alone cannot tell them apart.
     */
    val qashqaiJ11XtrailT32 = VehicleProfile(
        id             = "qashqai_j11_t32",
        name           = "Nissan Qashqai J11 / X-Trail T32 / Teana L33 (JF016E)",
        brand          = "Nissan", model = "Qashqai J11 / Teana L33", year = 2015,
        isNissanProfile = true,
        hasAwd = true,
        engineCode     = "MR20DD / QR25DE",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 60,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "Nissan Consult III (UDS)"
    )

    /**
     * Sets brand to Infiniti rather than Nissan. It has 6 cylinders, 3.5 L and JF010E, the same CVT
     * generation as teanaJ32Vq35, with both isNissanProfile and hasAwd true. The non-Nissan entries below all
     * set isNissanProfile = false explicitly.
     */
    val infinitiCan = VehicleProfile(
        id             = "infiniti_can",
        name           = "Infiniti (FX35/37, QX50/70, G35/37, M — Consult III)",
        brand          = "Infiniti", model = "Infiniti FX / QX / G / M", year = 2011,
        isNissanProfile = true,
        hasAwd = true,
        engineCode     = "VQ35HR / VQ37VHR",
        cylinderCount = 6, displacementL = 3.5, tankLiters = 90,
        cvtGeneration  = CvtGeneration.JF010E,
        protocolName = "Nissan Consult III (Infiniti)"
    )

    // ─── Универсальный OBD-II CAN ─────────────────────────────────────────────

    val obd2Universal = VehicleProfile(
        id             = "obd2_universal",
        name           = "Универсальный OBD-II CAN (Любое авто 2008+)",
        brand          = "OBD-II", model = "Generic OBD-II CAN", year = 2012,
        isNissanProfile = false,
        engineCode     = "OBD-II 4 cyl",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 55,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Toyota / Lexus (CAN ISO 15765-4) ─────────────────────────────────────

    val toyotaLexusCan = VehicleProfile(
        id             = "toyota_lexus_can",
        name           = "Toyota / Lexus (Camry, RAV4, Corolla, RX)",
        brand          = "Toyota / Lexus", model = "Toyota / Lexus CAN", year = 2012,
        isNissanProfile = false,
        engineCode     = "2AR-FE / 2GR-FE",
        cylinderCount = 4, displacementL = 2.5, tankLiters = 60,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Honda / Acura (CAN ISO 15765-4) ──────────────────────────────────────

    val hondaAcuraCan = VehicleProfile(
        id             = "honda_acura_can",
        name           = "Honda / Acura (Accord, CR-V, Civic)",
        brand          = "Honda / Acura", model = "Honda / Acura CAN", year = 2012,
        isNissanProfile = false,
        engineCode     = "K24Z / R20A",
        cylinderCount = 4, displacementL = 2.4, tankLiters = 58,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Mitsubishi (CAN ISO 15765-4) ─────────────────────────────────────────

    val mitsubishiCan = VehicleProfile(
        id             = "mitsubishi_can",
        name           = "Mitsubishi (Outlander XL/III, ASX, Lancer X)",
        brand          = "Mitsubishi", model = "Outlander / ASX / Lancer", year = 2012,
        isNissanProfile = false,
        engineCode     = "4B11 / 4B12 / 6B31",
        cylinderCount = 4, displacementL = 2.4, tankLiters = 60,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Hyundai / Kia (CAN ISO 15765-4) ──────────────────────────────────────

    val hyundaiKiaCan = VehicleProfile(
        id             = "hyundai_kia_can",
        name           = "Hyundai / Kia (Solaris, Rio, Sportage, Optima, Sonata)",
        brand          = "Hyundai / Kia", model = "Hyundai / Kia CAN", year = 2014,
        isNissanProfile = false,
        engineCode     = "G4FG / G4NA / G4KD",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 55,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── VW / Audi / Skoda / Seat (CAN ISO 15765-4) ───────────────────────────

    val vagCan = VehicleProfile(
        id             = "vag_can",
        name           = "VW / Audi / Skoda / Seat (Polo, Octavia, Tiguan, A4)",
        brand          = "VAG", model = "VW / Skoda / Audi CAN", year = 2014,
        isNissanProfile = false,
        engineCode     = "TSI / TFSI / MPI",
        cylinderCount = 4, displacementL = 1.8, tankLiters = 55,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Renault / Lada (CAN ISO 15765-4) ─────────────────────────────────────

    val renaultLadaCan = VehicleProfile(
        id             = "renault_lada_can",
        name           = "Renault / Lada Vesta / Largus / Koleos / Duster",
        brand          = "Renault / Lada", model = "Renault / Lada CAN", year = 2016,
        isNissanProfile = false,
        engineCode     = "H4M / K4M / F4R",
        cylinderCount = 4, displacementL = 1.6, tankLiters = 50,
        cvtGeneration  = CvtGeneration.JF015E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Mazda / Ford (CAN ISO 15765-4) ───────────────────────────────────────

    val mazdaFordCan = VehicleProfile(
        id             = "mazda_ford_can",
        name           = "Mazda / Ford (Mazda 3/6, CX-5, Focus, Mondeo)",
        brand          = "Mazda / Ford", model = "Mazda / Ford CAN", year = 2013,
        isNissanProfile = false,
        engineCode     = "Skyactiv-G / Duratec",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 56,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── Subaru (CAN ISO 15765-4) ──────────────────────────────────────────────

    val subaruCan = VehicleProfile(
        id             = "subaru_can",
        name           = "Subaru (Forester, Outback, Legacy, XV)",
        brand          = "Subaru", model = "Subaru CAN", year = 2013,
        isNissanProfile = false,
        engineCode     = "FB20 / FB25",
        cylinderCount = 4, displacementL = 2.5, tankLiters = 60,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── BMW / Mercedes (CAN ISO 15765-4) ─────────────────────────────────────

    val bmwMbCan = VehicleProfile(
        id             = "bmw_mb_can",
        name           = "BMW / Mercedes-Benz (OBD-II CAN 2008+)",
        brand          = "BMW / Mercedes", model = "BMW / MB CAN", year = 2013,
        isNissanProfile = false,
        engineCode     = "N20 / M274",
        cylinderCount = 4, displacementL = 2.0, tankLiters = 62,
        cvtGeneration  = CvtGeneration.JF016E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    // ─── GM / Opel / Chevrolet (CAN ISO 15765-4) ──────────────────────────────

    val gmOpelCan = VehicleProfile(
        id             = "gm_opel_can",
        name           = "GM / Chevrolet / Opel / Vauxhall (Cruze, Astra J, Insignia, Captiva)",
        brand          = "GM / Opel / Vauxhall / Chevrolet",
        model          = "GM / Opel / Vauxhall CAN", year = 2012,
        isNissanProfile = false,
        engineCode     = "A16XER / Z18XER",
        cylinderCount = 4, displacementL = 1.8, tankLiters = 56,
        cvtGeneration  = CvtGeneration.JF011E,
        protocolName = "OBD-II CAN (ISO 15765-4)"
    )

    /** Полный список всех пресетов */
    val all: List<VehicleProfile> = listOf(
        // Nissan / Infiniti
        teanaJ32Vq25, teanaJ32Vq35, teanaJ32Qr25,
        muranoQashqaiXtrail, qashqaiJ11XtrailT32, infinitiCan,
        // Универсальный OBD-II
        obd2Universal,
        // Остальные марки
        toyotaLexusCan, hondaAcuraCan, mitsubishiCan,
        hyundaiKiaCan, vagCan, renaultLadaCan,
        mazdaFordCan, subaruCan, bmwMbCan, gmOpelCan
    )

    /** Только профили Nissan */
    val nissan: List<VehicleProfile> by lazy { all.filter { it.isNissanProfile } }

    /** Найти по id; если не найден — Teana J32 VQ25 */
    fun byId(id: String): VehicleProfile = all.firstOrNull { it.id == id } ?: teanaJ32Vq25
}
