/*
 * Builds the app's home screen from the caller's vehicle, adapter, connection and license data,
 * and reports every user choice back as a route string through onNavigate. The screen stacks a top
 * bar, a version line, an optional license banner, an optional auto-start countdown, a tile grid
 * and a connection footer. The tile list is the full catalog, narrowed by the user's enabled tiles
 * and by whether the vehicle is a Nissan profile. Two pieces of state, timerActive and
 * autoStartSecondsLeft, are shared by the countdown effect, the countdown banner and every tile
 * click. Any of those can stop the pending jump to the CVT monitor.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AirlineSeatReclineNormal
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DiscFull
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.model.AdapterConfig
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.ConnectionType
import com.velmevex.consultdiag.model.HomeTileCatalog
import com.velmevex.consultdiag.model.VehicleProfile
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.tr
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.ConnectionStatusFooter
import kotlinx.coroutines.delay

/**
 * Holds no connection or license logic of its own: it renders the values passed in and forwards
 * connect, disconnect and navigation requests to the caller's callbacks.
 */
@Composable
fun HomeScreen(
    vehicleProfile: VehicleProfile,
    adapterConfig: AdapterConfig,
    connectionStatus: ConnectionStatus,
    ecuConnected: Boolean,
    isDemoMode: Boolean,
    obdProtocolText: String,
    batteryVoltage: Double,
    statusError: String?,
    autoStartConsumed: Boolean = false,
    onCancelAutoStart: () -> Unit = {},
    enabledTiles: List<String> = emptyList(),
    licenseStatus: LicenseCodec.LicenseStatus? = null,
    onNavigate: (String) -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onDisconnect: () -> Unit
) {
    // Auto-start is offered only once per consumption flag and only for Nissan profiles, so other
    // vehicles never see the countdown.
    val allowAutoStart = !autoStartConsumed && vehicleProfile.isNissanProfile
    // Both states are keyed on allowAutoStart, so they reset whenever it flips; when
    // autoStartConsumed becomes true they restart at 0 seconds and inactive, which hides the
    // banner.
    var autoStartSecondsLeft by remember(allowAutoStart) { mutableIntStateOf(if (allowAutoStart) 10 else 0) }
    var timerActive by remember(allowAutoStart) { mutableStateOf(allowAutoStart) }

    // Count down 10 s, then open the CVT monitor automatically
    LaunchedEffect(timerActive) {
        // The effect restarts whenever timerActive changes, and Compose cancels the previous
        // coroutine at that point; setting timerActive to false therefore aborts the pending delay
        // before onNavigate("cvt") can run.
        if (!timerActive) return@LaunchedEffect
        // Shows 10, 9, … 1, each for one second, so navigation happens about ten seconds after the
        // timer starts; the loop itself never writes 0.
        for (i in 10 downTo 1) {
            autoStartSecondsLeft = i
            delay(1000)
        }
        // Reports the auto-start through the same callback used by the cancel paths, then opens
        // the CVT route.
        onCancelAutoStart()
        onNavigate("cvt")
    }

    // Titles come from tr with the current language, so the tile list is rebuilt on every
    // recomposition; the grid list below only takes a fresh copy when one of its keys changes.
    val lang = LocalAppLanguage.current
    // The full catalog of 26 tiles in display order; the first argument is the route passed to
    // onNavigate, and the optional last argument becomes the small badge under the title.
    val allTiles = listOf(
        // ── Трансмиссия / Nissan ──────────────────────────────────────────────
        HomeGridTile("cvt",          tr("Вариатор CVT", "CVT Monitor", lang),          Icons.Default.DirectionsCar,              "7E1"),
        HomeGridTile("cvt_monthly",  tr("Статистика CVT", "CVT Monthly", lang),          Icons.Default.Timeline,                   "MON"),
        // ── Моторный отсек ────────────────────────────────────────────────────
        HomeGridTile("misfires",     tr("Пропуски зажиг.", "Misfires", lang),               Icons.Default.LocalFireDepartment,        "M06"),
        HomeGridTile("petrol",       tr("ДВС / ХХ / УОЗ", "Engine / Idle", lang),               Icons.Default.Build,                      "ECM"),
        HomeGridTile("standards",    tr("Эталоны / Норма", "Norms", lang),                Icons.Default.Timeline,                   "ESM"),
        // ── Электроника / кузов ───────────────────────────────────────────────
        HomeGridTile("bcm",          tr("Блок комфорта", "BCM Comfort", lang),              Icons.Default.Lock,                       "BCM"),
        HomeGridTile("health",       tr("Экспресс-ТО", "Health Check", lang),              Icons.Default.Speed,                      "TO"),
        HomeGridTile("levelizer",    tr("Корректор / CAN", "Level / CAN", lang),              Icons.Default.Tune,                       "AFS"),
        // ── Тормоза / AirBag / LPG ───────────────────────────────────────────
        HomeGridTile("abs",          tr("Контроль ABS", "ABS / VDC", lang),              Icons.Default.DiscFull,                   "ABS"),
        HomeGridTile("srs",          tr("Подушки SRS", "Airbag SRS", lang),             Icons.Default.AirlineSeatReclineNormal,   "SRS"),
        HomeGridTile("lpg",          tr("ГБО / GasPro", "LPG / GasPro", lang),             Icons.Default.LocalGasStation,            "LPG"),
        HomeGridTile("gas_adapter",  tr("Газовый адаптер", "Gas Adapter", lang),          Icons.Default.LocalGasStation,            "D2"),
        // ── Диагностика ───────────────────────────────────────────────────────
        HomeGridTile("dtc",          tr("Ошибки (DTC)", "DTC Faults", lang),            Icons.Default.Build),
        HomeGridTile("dashboard",    tr("Панель приборов", "Dashboard", lang),         Icons.Default.Speed),
        HomeGridTile("charts",       tr("Показатели", "Charts", lang),           Icons.Default.Timeline),
        HomeGridTile("sensors",      tr("Все датчики", "All Sensors", lang),              Icons.AutoMirrored.Filled.List),
        HomeGridTile("freeze",       tr("Стоп-кадр", "Freeze Frame", lang),             Icons.Default.Pause),
        HomeGridTile("ecuid",        tr("Идентификаторы ЭБУ", "ECU IDs", lang),             Icons.Default.Memory),
        // ── Запись / сервис ───────────────────────────────────────────────────
        HomeGridTile("settings",     tr("Настройки", "Settings", lang),              Icons.Default.Settings),
        HomeGridTile("datalog",      tr("Запись данных", "Data Log CSV", lang),           Icons.Default.Save),
        HomeGridTile("acceleration", tr("Замер разгона", "0-100 Timer", lang),          Icons.Default.Timer),
        HomeGridTile("terminal",     tr("Терминал ELM", "ELM Terminal", lang),             Icons.Default.Terminal),
        HomeGridTile("symptoms",     tr("Что проверить", "Symptom Check", lang),           Icons.Default.MedicalServices,            "?"),
        HomeGridTile("log_replay",   tr("Повтор лога", "Log Replay", lang),           Icons.Default.Replay,                     "CSV"),
        HomeGridTile("help",         tr("Помощь", "Help / Guides", lang),               Icons.AutoMirrored.Filled.Help),
        HomeGridTile("about",        tr("О программе", "About", lang),                 Icons.Default.Info)
    )

    // Only Nissan-specific modules are restricted to Nissan vehicles.
    val nissanOnlyRoutes = setOf("cvt", "cvt_monthly", "misfires", "petrol", "standards",
        "bcm", "levelizer", "srs", "lpg")

    // Keyed on lang as well, because the cached list holds translated titles; without that key a
    // language switch would keep the old titles.
    val tiles = remember(enabledTiles, lang, vehicleProfile.isNissanProfile) {
        // The order comes from HomeTileCatalog.effective; routes it returns that have no entry in
        // allTiles are dropped by mapNotNull instead of failing.
        val byRoute = allTiles.associateBy { it.route }
        val custom  = HomeTileCatalog.effective(enabledTiles)
            .filter { vehicleProfile.isNissanProfile || it.route !in nissanOnlyRoutes }
            .mapNotNull { byRoute[it.route] }

        // If filtering leaves nothing, the grid falls back to every allowed tile; for example, a
        // non-Nissan profile whose enabled tiles are all Nissan-only routes gets 26 − 9 = 17
        // tiles.
        custom.ifEmpty {
            allTiles.filter { vehicleProfile.isNissanProfile || it.route !in nissanOnlyRoutes }
        } // fallback — never empty grid
    }

    // The grid inside takes weight(1f), so it absorbs the leftover height and the footer stays at
    // the bottom however many banners appear.
    Column(
        modifier = Modifier.fillMaxSize().background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CyanTopBar("NissanDiag", null, batteryVoltage, connectionStatus, isDemoMode)

        // Kept to one ellipsized line so a long profile name cannot push the rest of the layout
        // down.
        val versionLine = "v3.4.4 • ${vehicleProfile.name} • ${vehicleProfile.protocolName}"
        Text(versionLine, color = textSecondary, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 12.dp, vertical = 6.dp),
            maxLines = 1, overflow = TextOverflow.Ellipsis)

        // ── License status banner ───────────────────────────────────────────
        licenseStatus?.let { ls ->
            val bannerText: String? = when {
                // Trial period — show days remaining
                ls.state == LicenseCodec.LicenseState.DEMO_ACTIVE ->
                    tr(
                        "PRO-триал: осталось ${ls.daysLeft} дн. (до ${ls.expiryLabelRu}) • " +
                            "База бесплатна навсегда • Ввести ключ",
                        "PRO Trial: ${ls.daysLeft}d left (until ${ls.expiryLabelRu}) • " +
                            "Base is free • Activate"
                    )
                // Timed activation — show expiry date
                ls.state == LicenseCodec.LicenseState.ACTIVATED_TIMED ->
                    tr(
                        "PRO-лицензия активна до ${ls.expiryLabelRu} (осталось ${ls.daysLeft} дн.)",
                        "PRO license active until ${ls.expiryLabelRu} (${ls.daysLeft}d left)"
                    )
                // Not allowed — free base version (ELM / DTC / Sensors)
                !ls.isAllowed ->
                    tr(
                        "Базовая версия (ELM / DTC / Датчики) бесплатна • " +
                            "PRO закрыт — нажмите для активации",
                        "Free Base (ELM / DTC / Sensors) • Tap here to unlock PRO"
                    )
                else -> null
            }
            // The order of the when branches matters: the trial and timed states are checked
            // before isAllowed, so any other allowed state produces null and no banner.
            if (bannerText != null) {
                // Cyan marks an allowed license and amber a locked one; remember(onNavigate) keeps
                // the click lambda stable across recompositions while the callback stays the same.
                Text(
                    bannerText,
                    color      = if (ls.isAllowed) CyanHeader else warningAmber,
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier   = Modifier
                        .fillMaxWidth()
                        .background(if (ls.isAllowed) CyanHeader.copy(alpha = 0.14f) else warningAmber.copy(alpha = 0.14f))
                        .clickable(onClick = remember(onNavigate) { { onNavigate("activation") } })
                        .padding(horizontal = 12.dp, vertical = 5.dp)
                )
            }
        }

        // Visible only while the countdown runs; tapping it clears timerActive, which cancels the
        // effect's coroutine, and then reports the cancellation to the caller.
        if (timerActive && autoStartSecondsLeft > 0) {
            Text(
                tr(
                    "Автозапуск мониторинга вариатора через $autoStartSecondsLeft с (нажмите для отмены)",
                    "Auto-starting CVT monitor in ${autoStartSecondsLeft}s (tap to cancel)"
                ),
                color = CyanHeader, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CyanHeader.copy(alpha = 0.14f))
                    .clickable(onClick = {
                        timerActive = false
                        onCancelAutoStart()
                    })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        // Adaptive columns fit as many 104 dp columns as the width allows; on a 360 dp screen, 344
        // dp remain after padding, and (344 + 8) / (104 + 8) gives 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(104.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each tile click checks the timer first, so a user who opens another screen is not
            // pulled into the CVT monitor when the countdown ends.
            items(tiles) { tile ->
                GridTileItem(tile = tile) {
                    // Opening any tile cancels a pending auto-start
                    if (timerActive) {
                        // Clearing timerActive before navigating cancels the countdown coroutine,
                        // so it cannot fire onNavigate("cvt") after the route change.
                        timerActive = false
                        onCancelAutoStart()
                    }
                    onNavigate(tile.route)
                }
            }
        }

        // Wi-Fi shows host:port and USB, Scanmatik and demo get fixed labels; any other connection
        // type, Bluetooth included, falls through to the stored Bluetooth device name.
        val adapterLabel = when (adapterConfig.connectionType) {
            ConnectionType.WIFI         -> "${adapterConfig.wifiHost}:${adapterConfig.wifiPort}"
            ConnectionType.USB_OTG      -> "USB-OTG ELM327"
            ConnectionType.SCANMATIK_USB -> "Scanmatik 2 USB"
            ConnectionType.DEMO_SIMULATOR -> "Демо-симулятор"
            else -> adapterConfig.btDeviceName
        }
        // Connection control lives entirely in the footer, which receives the caller's callbacks
        // directly; the home screen only supplies the label and status values.
        ConnectionStatusFooter(
            configuredProtocolName = obdProtocolText,
            connectionStatus       = connectionStatus,
            ecuConnected           = ecuConnected,
            adapterLabel           = adapterLabel,
            isDemoMode             = isDemoMode,
            errorMessage           = statusError,
            onConnect              = onConnect,
            onConnectDemo          = onConnectDemo,
            onDisconnect           = onDisconnect
        )
    }
}

/** Плитка главного экрана: иконка, название и метка блока (если есть). */
@Composable
private fun GridTileItem(tile: HomeGridTile, onClick: () -> Unit) {
    // The minimum height of 100 dp keeps tiles with one-line and two-line titles the same height
    // in a row; clickable comes before padding, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .background(surfaceDark, RoundedCornerShape(10.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is decorative, with a null content description; the title text below carries
        // the tile's meaning.
        Icon(tile.icon, contentDescription = null, tint = iconCyan, modifier = Modifier.size(32.dp))
        Text(
            tile.title,
            color = textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp)
        )
        // The badge line appears only for tiles built with a badge; tiles such as "dtc" or
        // "settings" show just the icon and title.
        tile.badge?.let { badge ->
            Text(badge, color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}
