/*
 * Renders the fault-code screen. It filters the passed codes by module, shows how each module
 * answered the last scan, and offers scan and clear actions, with clearing routed through a
 * confirmation dialog. A recent-history panel sits beside them. Data flows one way: the caller
 * supplies codes, scan report, history and flags, and the screen keeps only two pieces of local UI
 * state, the module filter and the dialog flag. User actions go back through callbacks. The
 * empty-list message is chosen from the scan report, so "no faults" is claimed only when the
 * relevant modules confirmed a successful scan.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velmevex.consultdiag.analysis.GasDtcAdvisor
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.model.DtcCode
import com.velmevex.consultdiag.model.DtcHistoryEntry
import com.velmevex.consultdiag.model.DtcModuleScan
import com.velmevex.consultdiag.model.DtcScanState
import com.velmevex.consultdiag.model.EcuModule
import com.velmevex.consultdiag.model.FuelMode
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.surfaceElevated
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.tr
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.components.NotConnectedBanner
import com.velmevex.consultdiag.ui.components.SafetyConfirmDialog
import com.velmevex.consultdiag.ui.components.TwoPaneLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from the filter and dialog flag. Every action (connect, scan, clear, freeze
 * frame) is delegated to the caller's lambdas, so the caller must feed the refreshed lists,
 * scanReport and isScanning back in for the screen to change. The defaults for history, fuelMode
 * and scanReport make the history panel and scan summary disappear, and make every empty list read
 * as unconfirmed.
 */
@Composable
fun DtcScreen(
    allDtcs: List<DtcCode>,
    isScanning: Boolean,
    connectionStatus: ConnectionStatus,
    batteryVoltage: Double,
    isDemoMode: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onScanAll: () -> Unit,
    onClearAll: () -> Unit,
    onClearModule: (EcuModule) -> Unit,
    onOpenFreezeFrame: () -> Unit,
    history: List<DtcHistoryEntry> = emptyList(),
    fuelMode: FuelMode = FuelMode.UNKNOWN,
    scanReport: Map<EcuModule, DtcModuleScan> = emptyMap()
) {
    // Null means "all modules". This single value drives the filtered list, the chip highlight,
    // the clear-button label, which modules the empty-state check requires, and whether confirm
    // calls onClearModule or onClearAll. Plain remember keeps it across recompositions but not
    // across activity recreation.
    var selectedModule by remember { mutableStateOf<EcuModule?>(null) }
    // True while the clear confirmation dialog is shown. It is set only by the clear button and
    // reset by both dialog outcomes.
    var showClearConfirm by remember { mutableStateOf(false) }
    // Created once per composition entry instead of on every recomposition. The pattern carries no
    // year, so an entry from 5 March at 14:07 shows as "05.03 14:07". The locale is captured when
    // the formatter is first remembered.
    val historyTimeFormat = remember { SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()) }
    // Reading LocalConfiguration makes rotation trigger recomposition, so TwoPaneLayout receives
    // the new isLandscape value.
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    // Recomputed only when the code list or the filter changes. Example: codes [ECM, ECM, ABS]
    // with ABS selected yields one card, and with no selection all three.
    val filtered = remember(allDtcs, selectedModule) {
        if (selectedModule == null) allDtcs else allDtcs.filter { it.module == selectedModule }
    }

    // Holds only modules that appear in the report with isSuccess false. A module absent from the
    // map is not counted here; allModulesConfirmed below covers it.
    val failedScans = scanReport.filterValues { !it.isSuccess }
    // Stricter than failedScans: every enum entry must have a successful report, and a missing
    // entry counts as unconfirmed. An empty report therefore gives false, and four successes with
    // one module absent also give false.
    val allModulesConfirmed = EcuModule.entries.all { module ->
        scanReport[module]?.isSuccess == true
    }

    // The outer column owns the background and stacks a fixed top bar above the scrolling body.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
    ) {
        // The top bar gets the battery voltage, link status and demo flag to display alongside the
        // title and back action.
        CyanTopBar(
            tr("\u041e\u0448\u0438\u0431\u043a\u0438 (DTC)", "Faults (DTC)"),
            onBack,
            batteryVoltage,
            connectionStatus,
            isDemoMode
        )

        // The whole body scrolls as one. Padding is applied after verticalScroll, so it scrolls
        // with the content, and navigationBarsPadding keeps the last items clear of the system
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Any status other than CONNECTED shows the banner, which offers both the real and the
            // demo connection callbacks.
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                NotConnectedBanner(onConnect, onConnectDemo)
            }
            // The left slot carries filters, actions, the scan summary and the code list. The
            // right slot carries the freeze-frame entry and history. isLandscape is passed through
            // so the layout can react to rotation.
            TwoPaneLayout(
                isLandscape = isLandscape,
                left = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The "All" chip is selected when the filter is null. Its count is always
                        // the total code count, independent of the current filter.
                        FilterChip(
                            selected = selectedModule == null,
                            onClick = { selectedModule = null },
                            label = { Text(tr("\u0412\u0441\u0435 (${allDtcs.size})", "All (${allDtcs.size})"), fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = CyanHeader,
                                selectedLabelColor = Color.White
                            )
                        )
                        // One chip per enum entry, including modules with zero codes. The count
                        // scans allDtcs on every composition, so the cost grows with modules times
                        // codes.
                        EcuModule.entries.forEach { module ->
                            val count = allDtcs.count { it.module == module }
                            FilterChip(
                                selected = selectedModule == module,
                                onClick = { selectedModule = module },
                                label = { Text("${module.shortName} ($count)", fontSize = 11.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = CyanHeader,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }

                    val canScan = connectionStatus == ConnectionStatus.CONNECTED && !isScanning
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Scan and clear share canScan: both are enabled only while connected and
                        // not already scanning. This prevents a clear request from overlapping a
                        // running scan.
                        Button(
                            modifier = Modifier.weight(1f),
                            onClick = onScanAll,
                            enabled = canScan,
                            colors = ButtonDefaults.buttonColors(containerColor = CyanHeader),
                            content = {
                                Text(
                                    if (isScanning) {
                                        tr("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435\u2026", "Scanning\u2026")
                                    } else {
                                        tr("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c", "Scan")
                                    },
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                        // The button only opens the dialog. Its label follows the filter so the
                        // user can see whether one module or all will be cleared.
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = { showClearConfirm = true },
                            enabled = canScan,
                            content = {
                                Text(
                                    if (selectedModule == null) {
                                        tr("\u0421\u0431\u0440\u043e\u0441 \u0432\u0441\u0435\u0445", "Clear all")
                                    } else {
                                        tr("\u0421\u0431\u0440\u043e\u0441 \u0431\u043b\u043e\u043a\u0430", "Clear module")
                                    },
                                    color = textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                    }

                    if (scanReport.isNotEmpty()) {
                        // The summary appears only after at least one module has reported. It
                        // turns amber when any module did not succeed or has not reported.
                        val warn = failedScans.isNotEmpty() || !allModulesConfirmed
                        // The background and border colours switch with warn so the box matches
                        // its heading.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (warn) warningAmber.copy(alpha = 0.14f) else statusGreen.copy(alpha = 0.12f),
                                    RoundedCornerShape(8.dp)
                                )
                                .border(
                                    1.dp,
                                    if (warn) warningAmber else statusGreen.copy(alpha = 0.5f),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            // The heading says "All modules responded" only when every module
                            // reported success.
                            Text(
                                if (warn) {
                                    tr("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u0439", "Scan result is incomplete")
                                } else {
                                    tr("\u0412\u0441\u0435 \u0431\u043b\u043e\u043a\u0438 \u043e\u0442\u0432\u0435\u0442\u0438\u043b\u0438", "All modules responded")
                                },
                                color = if (warn) warningAmber else statusGreen,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Modules appear in the map's own iteration order. Each line reads
                            // short name, colon, state label, then " — detail" only when detail is
                            // non-null. For example, a no-response entry with detail "timeout"
                            // reads "…: no response — timeout". Failed lines are amber.
                            scanReport.forEach { (module, result) ->
                                val line = buildString {
                                    append(module.shortName)
                                    append(": ")
                                    // The state is mapped to text by dtcScanStateLabel below, so
                                    // every DtcScanState value has a label.
                                    append(dtcScanStateLabel(result.state))
                                    result.detail?.let { append(" — ").append(it) }
                                }
                                Text(
                                    line,
                                    color = if (result.isSuccess) textSecondary else warningAmber,
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }

                    when {
                        // Branch order matters: while scanning, the spinner replaces both the
                        // empty message and the cards, so codes from a previous scan are hidden
                        // until the new result arrives.
                        isScanning -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(color = iconCyan)
                            }
                        }
                        // Reached only when not scanning and the filtered list is empty.
                        filtered.isEmpty() -> {
                            // An empty list only counts as clean when the relevant modules confirmed their scan.
                            val confirmedEmpty = if (selectedModule == null) {
                                // With no filter, every enum module must have succeeded, as
                                // computed in allModulesConfirmed.
                                allModulesConfirmed
                            } else {
                                // With a filter, only that module's report matters. An absent
                                // report gives false, so an unscanned module never reads as clean.
                                scanReport[selectedModule]?.isSuccess == true
                            }
                            // A green border marks a confirmed clean result. An amber border marks
                            // an empty list that proves nothing.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(surfaceDark, RoundedCornerShape(8.dp))
                                    .border(
                                        1.dp,
                                        if (confirmedEmpty) statusGreen.copy(alpha = 0.4f) else warningAmber.copy(alpha = 0.5f),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The heading distinguishes "No faults found", which is confirmed,
                                // from "No confirmed faults", where the scan is missing or failed.
                                Text(
                                    if (confirmedEmpty) {
                                        tr("\u041e\u0448\u0438\u0431\u043a\u0438 \u043d\u0435 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u044b", "No faults found")
                                    } else {
                                        tr("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d\u043d\u044b\u0445 \u043e\u0448\u0438\u0431\u043e\u043a \u043d\u0435\u0442", "No confirmed faults")
                                    },
                                    color = if (confirmedEmpty) statusGreen else warningAmber,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The body text explains the heading. In the unconfirmed case it
                                // states that the empty list is not proof of absence.
                                Text(
                                    if (confirmedEmpty) {
                                        tr(
                                            "\u0412\u0441\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0431\u043b\u043e\u043a\u0438 \u043e\u0442\u0432\u0435\u0442\u0438\u043b\u0438 \u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e.",
                                            "All selected modules returned a positive response."
                                        )
                                    } else {
                                        tr(
                                            "\u0421\u043a\u0430\u043d \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u043b\u0441\u044f, \u0431\u044b\u043b \u043d\u0435\u043f\u043e\u043b\u043d\u044b\u043c \u0438\u043b\u0438 \u0431\u043b\u043e\u043a \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b \u043e\u0442\u0432\u0435\u0442. \u042d\u0442\u043e \u043d\u0435 \u0434\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u043e \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u044f DTC.",
                                            "The scan did not run, was incomplete, or the module did not confirm a response. This is not proof that no DTCs exist."
                                        )
                                    },
                                    color = textSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        else -> {
                            // One card per code, in the order of filtered. The gas hint passes
                            // true only when fuelMode is GAS, so UNKNOWN is treated like a non-gas
                            // mode.
                            filtered.forEach { dtc ->
                                val gasHint = GasDtcAdvisor.hintFor(dtc.code, fuelMode == FuelMode.GAS)
                                // Every code card gets the same red border regardless of the
                                // code's status.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(surfaceElevated, RoundedCornerShape(8.dp))
                                        .border(1.dp, dangerRed.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                        .padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The code and its module title sit on one row, pushed to
                                        // opposite ends by SpaceBetween.
                                        Text(
                                            dtc.code,
                                            color = dangerRed,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Always shows the titleRu field of the module, whatever
                                        // language the surrounding labels use.
                                        Text(
                                            dtc.module.titleRu,
                                            color = iconCyan,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                    // dtc.status is interpolated verbatim into both label
                                    // variants.
                                    Text(
                                        tr("\u0421\u0442\u0430\u0442\u0443\u0441: ${dtc.status}", "Status: ${dtc.status}"),
                                        color = warningAmber,
                                        fontSize = 12.sp
                                    )
                                    // The description is always the descriptionRu field, shown as
                                    // is.
                                    Text(
                                        dtc.descriptionRu,
                                        color = textPrimary,
                                        fontSize = 13.sp
                                    )
                                    // The hint line appears only when the advisor returned
                                    // non-null text for this code and fuel mode.
                                    gasHint?.let {
                                        Text(
                                            text = tr("\u0413\u0411\u041e: $it", "LPG: $it"),
                                            color = warningAmber,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                },
                right = {
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onOpenFreezeFrame,
                        content = { Text(tr("Freeze Frame (\u0441\u0442\u043e\u043f-\u043a\u0430\u0434\u0440)", "Freeze Frame (snapshot)"), color = textPrimary) }
                    )

                    if (history.isNotEmpty()) {
                        // The history panel is drawn only when the caller passes entries. An empty
                        // list hides it entirely.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(surfaceDark, RoundedCornerShape(8.dp))
                                .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The count in the heading is the full size of the passed list; this
                            // screen does not trim it, so "last N" reflects whatever the caller
                            // supplied.
                            Text(
                                tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043e\u0448\u0438\u0431\u043e\u043a (\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 ${history.size})", "Fault history (last ${history.size})"),
                                color = textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Entries render in the given order. Here entry.module is printed
                            // directly as text, unlike DtcCode.module, which is an EcuModule.
                            history.forEach { entry ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The timestamp is read as epoch milliseconds by Date(Long)
                                    // and formatted with the remembered pattern.
                                    Text(
                                        historyTimeFormat.format(Date(entry.timestamp)),
                                        color = textSecondary,
                                        fontSize = 11.sp
                                    )
                                    // Module and code follow the time on one row, with no wrapping
                                    // control.
                                    Text(entry.module, color = iconCyan, fontSize = 11.sp)
                                    Text(
                                        entry.code,
                                        color = warningAmber,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            // A fixed footnote shown under the history rows.
                            Text(
                                tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f \u0432 logs/dtc_history.csv \u0438 \u043a\u043e\u043f\u0438\u0442\u0441\u044f \u043f\u0440\u0438 \u043a\u0430\u0436\u0434\u043e\u043c \u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0438.", "History is stored in logs/dtc_history.csv and appended on every scan."),
                                color = textSecondary,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            )
        }
    }

    // The dialog sits outside the layout column but inside this composable, so it shows whenever
    // the flag is true, regardless of scroll position.
    if (showClearConfirm) {
        // onConfirm first hides the dialog, then copies selectedModule into a local. A delegated
        // var cannot be smart-cast, and the copy also fixes which clear runs from the filter value
        // at the moment of confirmation. Dismiss only hides the dialog.
        SafetyConfirmDialog(
            title = tr("\u0421\u0431\u0440\u043e\u0441 \u043a\u043e\u0434\u043e\u0432 \u043d\u0435\u0438\u0441\u043f\u0440\u0430\u0432\u043d\u043e\u0441\u0442\u0435\u0439", "Clear fault codes"),
            message = if (selectedModule == null) {
                // With no filter, the message names all modules because onClearAll will be
                // invoked.
                tr(
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u043e\u0448\u0438\u0431\u043a\u0438 \u0432\u043e \u0432\u0441\u0435\u0445 \u0431\u043b\u043e\u043a\u0430\u0445 (ECM, CVT, ABS, SRS, BCM)?",
                    "Clear all faults in all modules (ECM, CVT, ABS, SRS, BCM)?"
                )
            } else {
                // The !! relies on this branch having seen a non-null selectedModule. The
                // delegated state property cannot be smart-cast, so the null check above does not
                // carry over.
                tr(
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u043e\u0448\u0438\u0431\u043a\u0438 \u0438\u0437 \u0431\u043b\u043e\u043a\u0430 ${selectedModule!!.titleRu}?",
                    "Clear all faults in ${selectedModule!!.titleRu}?"
                )
            },
            confirmText = tr("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c", "Clear"),
            isDanger = true,
            onConfirm = {
                showClearConfirm = false
                val m = selectedModule
                if (m != null) onClearModule(m) else onClearAll()
            },
            onDismiss = { showClearConfirm = false }
        )
    }
}

@Composable
private fun dtcScanStateLabel(state: DtcScanState): String = when (state) {
    // SUCCESS is the only state labelled as a received response. It pairs with the isSuccess-based
    // colouring in the summary.
    DtcScanState.SUCCESS -> tr("\u043e\u0442\u0432\u0435\u0442 \u043f\u043e\u043b\u0443\u0447\u0435\u043d", "response received")
    // NO_RESPONSE is labelled as no reply from the module.
    DtcScanState.NO_RESPONSE -> tr("\u043d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430", "no response")
    // REJECTED is labelled as the command having been refused.
    DtcScanState.REJECTED -> tr("\u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430", "command rejected")
    // ERROR is labelled as a read failure, separate from a missing reply or a refusal.
    DtcScanState.ERROR -> tr("\u043e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f", "read error")
}
