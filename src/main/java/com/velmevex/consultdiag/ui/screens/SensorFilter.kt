/*
 * Defines the sensor list's filter choices, each paired with its Russian label.
 */
package com.velmevex.consultdiag.ui.screens

/** Фильтр списка датчиков. */
internal enum class SensorFilter(val label: String) {
    ALL("Все"), NC("[NC] Nissan"), ECM("Двигатель"), CVT("Вариатор")
}
