package com.velmevex.consultdiag.model

/** Ціни для розрахунку витрат (грн). */
data class GasPrices(
    val petrolPerLiter: Double = 56.0,
    val gasPerLiter: Double = 24.0
)
