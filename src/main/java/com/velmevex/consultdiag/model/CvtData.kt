package com.velmevex.consultdiag.model

/**
 * Snapshot of the CVT, engine and vehicle values read from the car.
 */
data class CvtData(
    val isResponding: Boolean = false,

    // ═══ Boîte / Box ════════════════════════════════════════════════════
    val fluidTempC: Double? = null,
    val rawTempCount: Int? = null,
    val tempSensorVoltage: Double? = null,
    val deteriorationCounter: Int = 0,
    val deteriorationDelta: Int = 0,

    // ═══ Pressions / Pressures ═══════════════════════════════════════
    val primaryPressureMpa: Double = 0.0,
    val secondaryPressureMpa: Double = 0.0,
    val targetSecondaryPressureMpa: Double = 0.0,
    val peakPrimaryPressureMpa: Double = 0.0,
    val peakSecondaryPressureMpa: Double = 0.0,
    val targetLinePressureMpa: Double = 0.0,
    val lockupPressureMpa: Double = 0.0,
    // Step-moteur / Stepper motor
    val stepperMotorStep: Int = 0,
    val targetStepperStep: Int = 0,

    // ═══ Poulies / Ratio ═════════════════════════════════════════
    val primaryPulleyRpm: Int = 0,
    val secondaryPulleyRpm: Int = 0,
    val gearRatio: Double = 0.0,
    val targetGearRatio: Double = 0.0,
    val virtualGear: Int = 1,
    val cvt7HighSubGear: Boolean = false,

    // ═══ Embrayage / Lock-up ═══════════════════════════════════════════
    val lockupDutyPercent: Double = 0.0,
    val lockupSolenoidCurrentA: Double = 0.0,
    val torqueConverterSlipRpm: Int = 0,
    val torqueRatio: Double = 1.0,
    val lineSolenoidCurrentA: Double = 0.0,

    // ═══ Logique / Logic ═══════════════════════════════════════
    val selectorPosition: String = "P / N",
    val brakePedalPressed: Boolean = false,

    // ═══ Moteur & Véhicule ═══════════════════════════════════════
    val engineRpm: Int = 0,
    val vehicleSpeedKmh: Int = 0,
    val accPedalOpen0To8: Double = 0.0,
    val enginePowerHp: Double = 0.0,
    val engineTorqueNm: Double = 0.0,
    val finalTorqueNm: Double = 0.0,

    // ═══ Différentiel / AWD ════════════════════════════════════════════
    val awdSolenoidA: Double = 0.0,
    val awdFrontPercent: Int = 100,
    val longitudinalG: Double = 0.0,

    // ═══ Capteurs globaux / ECU ═══════════════════════════════════════════
    val coolantTempC: Double? = null,
    val intakeTempC: Double? = null,
    val cvtSupplyVoltage: Double = 0.0,
    val obdVoltage: Double = 0.0,

    // ═══ DTC / Codes ════════════════════════════════════════
    val engineBrakingLevel: Int = 0,
    val ecmDtcCount: Int = 0,
    val dtcCount: Int = 0,
    val dtcs: List<DtcCode> = emptyList(),
    val rawHex: String = "",
    val lastUpdateMs: Long = 0
)
