package com.velmevex.consultdiag.ui.screens

import androidx.compose.runtime.Composer
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.SensorItem
import com.velmevex.consultdiag.model.UnitPreferences

/**
 * Keeps every argument of one screen call so the content can be run again with the same values.
 * The three change masks are forwarded unchanged, and the composer and p1 are appended last.
 */
internal class AllSensorsScreenLambda(private val sensors: List<SensorItem>, private val status: ConnectionStatus, private val tripDistance: Double, private val isConnected: Boolean, private val preferences: UnitPreferences, private val currentTimeStr: String, private val onResetTripStats: () -> Unit, private val onRefresh: () -> Unit, private val onStart: () -> Unit, private val onStop: () -> Unit, private val onBack: () -> Unit, private val onSensorClick: (SensorItem) -> Unit, private val `$changed`: Int, private val `$changed1`: Int, private val `$changed2`: Int) : Function2<Composer, Int, Unit> {
  override fun invoke(p0: Composer, p1: Int) {
    allSensorsScreenContent(sensors, status, tripDistance, isConnected, preferences, currentTimeStr, onResetTripStats, onRefresh, onStart, onStop, onBack, onSensorClick, `$changed`, `$changed1`, `$changed2`, p0, p1)
  }
}
