package com.velmevex.consultdiag.model

// -----------------------------------------------------------------------------
// GAS RUNTIME SNAPSHOT
// -----------------------------------------------------------------------------
data class GasRuntime(
    val mode: FuelMode = FuelMode.UNKNOWN,
    val autoDetected: Boolean = true,
    val manualOverride: FuelMode? = null,

    // Real-time fuel economy
    val instantGasLPer100: Double = 0.0,
    val avgGasLPer100: Double = 0.0,
    val avgPetrolLPer100: Double = 0.0,

    // Distance / cost
    val gasKm: Double = 0.0,
    val petrolKm: Double = 0.0,
    val gasUsedL: Double = 0.0,
    val petrolUsedL: Double = 0.0,
    val costGasPerKm: Double = 0.0,
    val costPetrolPerKm: Double = 0.0,
    val economyPer100Km: Double = 0.0,

    // Maintenance counters
    val maintenance: GasMaintenance = GasMaintenance(),

    // Derived warnings
    val leanOnGas: Boolean = false,
    val petrolMisfires: List<Int> = emptyList(),
    val gasMisfires: List<Int> = emptyList()
) {
    // Per-cylinder gas misfires minus petrol misfires (missing petrol entries count as 0)
    val misfireDelta: List<Int> get() = gasMisfires.mapIndexed { i, g ->
        g - (petrolMisfires.getOrNull(i) ?: 0)
    }
}
