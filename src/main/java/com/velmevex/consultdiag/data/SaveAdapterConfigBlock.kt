package com.velmevex.consultdiag.data

import androidx.datastore.preferences.core.MutablePreferences
import com.velmevex.consultdiag.data.SettingsRepository.Keys.AUTO_RECONNECT
import com.velmevex.consultdiag.data.SettingsRepository.Keys.BT_ADDR
import com.velmevex.consultdiag.data.SettingsRepository.Keys.BT_NAME
import com.velmevex.consultdiag.data.SettingsRepository.Keys.CONN_TYPE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.USB_BAUD_RATE
import com.velmevex.consultdiag.data.SettingsRepository.Keys.WIFI_HOST
import com.velmevex.consultdiag.data.SettingsRepository.Keys.WIFI_PORT
import com.velmevex.consultdiag.model.AdapterConfig

// ── Save helpers ──────────────────────────────────────────────────────────────

internal class SaveAdapterConfigBlock(
    private val config: AdapterConfig,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Implements a suspend (MutablePreferences) -> Unit, so an instance can be passed wherever
     * such an edit block is expected. Every adapter key is overwritten on each call.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        // The enum constant's name is stored, so renaming a constant changes the stored string.
        prefs[CONN_TYPE]      = config.connectionType.name
        prefs[BT_NAME]        = config.btDeviceName
        prefs[BT_ADDR]        = config.btDeviceAddress
        prefs[WIFI_HOST]      = config.wifiHost
        prefs[WIFI_PORT]      = config.wifiPort
        prefs[AUTO_RECONNECT] = config.autoReconnect
        prefs[USB_BAUD_RATE]  = config.usbBaudRate
    }
}
