/*
 * Binds one sensor to a click callback as a no-argument function.
 */
package com.velmevex.consultdiag.ui.screens

import com.velmevex.consultdiag.model.SensorItem

/**
 * Each invoke passes the same stored sensor.
 */
internal class SensorClickHandler(private val onSensorClick: (SensorItem) -> Unit, private val sensor: SensorItem) : Function0<Unit> {
  override fun invoke() {
    onSensorClick(sensor)
  }
}
