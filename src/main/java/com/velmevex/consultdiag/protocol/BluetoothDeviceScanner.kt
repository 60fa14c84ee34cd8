/*
 * Lists bonded Bluetooth devices for choosing an adapter, after checking the runtime permission
 * that matches the Android version. queryDevices calls hasBluetoothPermission first and returns
 * null when permission, adapter or enabled state is missing, so callers can tell that apart from
 * an empty list.
 */
package com.velmevex.consultdiag.protocol

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.velmevex.consultdiag.model.PairedDeviceInfo

/**
 * Проверка разрешения Bluetooth и список сопряжённых устройств.
 */
object BluetoothDeviceScanner {

    fun hasBluetoothPermission(context: Context): Boolean {
        // From Android 12 (API 31) bonded-device access needs BLUETOOTH_CONNECT; older versions
        // use BLUETOOTH.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Сопряжённые устройства; null — нет разрешения, адаптера или Bluetooth выключен.
     */
    @SuppressLint("MissingPermission")
    fun queryDevices(context: Context): List<PairedDeviceInfo>? {
        if (!hasBluetoothPermission(context)) return null
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return null
        if (!adapter.isEnabled) return null
        // A failing bondedDevices read yields an empty list, not null.
        val bonded = runCatching { adapter.bondedDevices }.getOrNull() ?: emptySet()
        // Names containing DIYER, OBD or ELM, ignoring case, sort first; each group is then
        // ordered by name.
        return bonded.map { device ->
            val name = device.name ?: "Без имени"
            PairedDeviceInfo(
                name = name,
                address = device.address,
                isPreferredObd = name.contains("DIYER", true) || name.contains("OBD", true) || name.contains("ELM", true)
            )
        }.sortedWith(compareByDescending<PairedDeviceInfo> { it.isPreferredObd }.thenBy { it.name })
    }
}
