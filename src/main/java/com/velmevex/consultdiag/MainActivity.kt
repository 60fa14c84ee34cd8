package com.velmevex.consultdiag

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velmevex.consultdiag.data.CrashReporter
import com.velmevex.consultdiag.model.ThemeMode
import com.velmevex.consultdiag.protocol.BluetoothDeviceScanner
import com.velmevex.consultdiag.theme.NissanConsultDiagTheme
import com.velmevex.consultdiag.viewmodel.DiagnosticViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: DiagnosticViewModel by viewModels()

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The grant result is ignored: paired devices are
     * refreshed whether or not access was granted, and a connection is attempted only if the
     * permission is now actually held.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        viewModel.refreshPairedDevices()
        if (BluetoothDeviceScanner.hasBluetoothPermission(this)) {
            viewModel.connect(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Instala o coletor de crashes nao-capturados.
        CrashReporter(applicationContext).install()

        // Ativacao de licenca por deep link. Dois formatos suportados:
        //
        // 1) Por chave:
        //      nissanconsult://activate?key=...
        //
        // 2) Por serial (ativacao online):
        //      nissanconsult://activate?serial=...
        handleLicenseIntent(intent)

        setContent {
            val settings by viewModel.appSettings.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            val isDark = when (settings.themeMode) {
                ThemeMode.LIGHT  -> false
                ThemeMode.DARK   -> true
                // Follows the system setting and recomposes when it changes.
                ThemeMode.SYSTEM -> systemDark
            }

            val config by viewModel.adapterConfig.collectAsStateWithLifecycle()

            // Aplica o flag FLAG_KEEP_SCREEN_ON conforme a preferencia do usuario.
            // Usamos um LaunchedEffect para reagir a mudancas no valor.
            LaunchedEffect(settings.keepScreenOn) {
                if (settings.keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            // A light theme asks for dark bar icons so they stay readable on light bars. This
            // reruns only when isDark flips.
            LaunchedEffect(isDark) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars     = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }

            NissanConsultDiagTheme(darkTheme = isDark, fontScaleMultiplier = settings.fontScale) {
                DiagnosticScreen(
                    viewModel       = viewModel,
                    config          = config,
                    onRequestPerms  = { requestBluetoothPermissions() }
                )
            }
        }
    }

    /**
     * A deep link sent to an already running instance arrives here instead of onCreate. setIntent
     * makes later reads of intent return this link rather than the launching one.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLicenseIntent(intent)
    }

    /**
     * A key takes precedence over a serial when both are present. Blank or whitespace-only values
     * are treated as absent, so a link with neither value does nothing. A null scheme or host
     * fails the case-insensitive comparison and the intent is ignored.
     */
    private fun handleLicenseIntent(intent: android.content.Intent?) {
        val uri = intent?.data ?: return
        if (!uri.scheme.equals("nissanconsult", ignoreCase = true)) return
        if (!uri.host.equals("activate", ignoreCase = true)) return

        // Formato 1: ativacao por chave
        val key = uri.getQueryParameter("key")?.trim().orEmpty()
        if (key.isNotEmpty()) {
            viewModel.activateLicenseKey(key)
            return
        }

        // Formato 2: ativacao online por serial
        val serial = uri.getQueryParameter("serial")?.trim().orEmpty()
        if (serial.isNotEmpty()) {
            viewModel.activateOnlineSerial(serial)
            return
        }
    }

    /**
     * Solicita as permissoes Bluetooth corretas para a versao de API do dispositivo:
     *
     * - **API 31+ (Android 12+):** `BLUETOOTH_CONNECT`.
     * - **API <=30 (Android 11−):** a permissao classica `BLUETOOTH`.
     */
    private fun requestBluetoothPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ : BLUETOOTH_CONNECT abrange todas as operacoes com BluetoothDevice
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Android 11 e anteriores : permissao classica
            @Suppress("DEPRECATION")
            arrayOf(Manifest.permission.BLUETOOTH)
        }
        permissionLauncher.launch(permissions)
    }

    override fun onStart() {
        super.onStart()
        // Revalida a licenca cada vez que o usuario retoma o app.
        viewModel.refreshLicenseStatus()
        // Informa ao ViewModel que o app esta em primeiro plano.
        viewModel.onAppForegrounded()
    }

    override fun onStop() {
        // Informa ao ViewModel que o app foi para background.
        viewModel.onAppBackgrounded()
        super.onStop()
    }
}
