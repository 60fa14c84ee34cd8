/*
 * Lists paired Bluetooth devices as GasAdapter targets, or returns null when there is no Bluetooth
 * manager or adapter or Bluetooth is off. Each target gets the view model's current kind, and
 * TargetNameComparator sets the order.
 */
package com.velmevex.consultdiag.viewmodel

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import com.velmevex.consultdiag.protocol.GasAdapterTarget

/**
 * Отсортированный список спаренных Bluetooth-устройств как целей GasAdapter.
 * null — нет адаптера или BT выключен.
 */
@Suppress("MissingPermission")
internal suspend fun pairedGasAdapterTargets(
    app: Application,
    model: GasAdapterViewModel,
): List<GasAdapterTarget>? {
    val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = manager?.adapter ?: return null
    if (!adapter.isEnabled) return null
    // If reading bonded devices throws, the result is an empty list rather than null, so callers
    // can still tell "Bluetooth unavailable" from "nothing paired".
    val bonded = runCatching { adapter.bondedDevices }.getOrNull() ?: emptySet()
    return bonded
        .map { device ->
            GasAdapterTarget(
                name = device.name ?: "Без имени",
                address = device.address,
                kind = model._kind.value,
            )
        }
        .sortedWith(TargetNameComparator())
}
