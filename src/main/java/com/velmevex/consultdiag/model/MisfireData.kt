/*
 * Snapshot of per-cylinder misfire counts, their totals, misfire codes and engine readings from
 * one update.
 */
package com.velmevex.consultdiag.model

/**
 * The default lists hold six zeros, so they match cylinderCount only while it stays six.
 */
data class MisfireData(
    val isResponding: Boolean = false,
    val cylinderCount: Int = 6,
    val currentCounts: List<Int> = List(6) { 0 },
    val historyCounts: List<Int> = List(6) { 0 },
    val ewmaCounts: List<Int> = List(6) { 0 },
    val totalCurrent: Int = 0,
    val totalHistory: Int = 0,
    val maxCylinderIndex: Int? = null,
    val misfireDtcs: List<DtcCode> = emptyList(),
    val engineRpm: Int = 0,
    val coolantTempC: Double = 0.0,
    val sourceMode: String = "OBD Mode 06 + Consult-III",
    val lastError: String? = null,
    val lastUpdateMs: Long = 0L
)
