/*
 * Holds one vehicle's identity, engine, fuel-tank and CVT-generation data. Its defaults assume a
 * Nissan profile without AWD, using the Consult III protocol and default CAN module addresses.
 */
package com.velmevex.consultdiag.model

data class VehicleProfile(
    val id: String,
    val name: String,
    val brand: String = "Nissan",
    val isNissanProfile: Boolean = true,
    val hasAwd: Boolean = false,
    val model: String,
    val year: Int,
    val engineCode: String,
    val cylinderCount: Int,
    val displacementL: Double,
    val tankLiters: Int,
    val cvtGeneration: CvtGeneration,
    val protocolName: String = "Nissan Consult III",
    val addresses: CanModuleAddresses = CanModuleAddresses()
)
