/*
 * Renders the license activation screen, which shows the current license state and the device code
 * and gives two ways to activate: an online request by serial number and an offline key typed or
 * pasted from the clipboard. Every action is passed up through callbacks, so the caller owns the
 * license logic, the in-flight flag and how notices are shown. The text fields and the selected
 * tab are held in saveable state at the top of the composable. Because of that, switching tabs or
 * recreating the screen keeps what was typed. The license status drives the colours, the title and
 * whether a way back is offered.
 */
package com.velmevex.consultdiag.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.LicenseCodec
import com.velmevex.consultdiag.analysis.LicenseCodec.LicenseState
import com.velmevex.consultdiag.analysis.LicenseCodec.LicenseStatus
import com.velmevex.consultdiag.model.ConnectionStatus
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
import com.velmevex.consultdiag.ui.LocalAppLanguage
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.tr
import java.util.Locale

/**
 * A stateless entry point apart from its own input fields: the caller supplies licenseStatus and
 * isActivatingOnline and re-renders the screen when they change. onActivateKey receives the raw
 * key text, and onActivateOnline receives the serial and the API address exactly as entered.
 * Validating them is left to the caller.
 */
@Composable
fun ActivationScreen(
    licenseStatus: LicenseStatus,
    canNavigateBack: Boolean,
    isActivatingOnline: Boolean = false,
    onBack: () -> Unit,
    onActivateKey: (String) -> Unit,
    onActivateOnline: (serial: String, apiUrl: String) -> Unit = { _, _ -> },
    onCopyNotice: (String) -> Unit = {}
) {
    // Tab index 0 shows the online panel and 1 shows the offline panel. rememberSaveable keeps the
    // choice across configuration changes.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var serialInput by rememberSaveable { mutableStateOf("") }
    // Prefilled with a default activation endpoint that the user may edit. The current text is
    // what gets sent to onActivateOnline.
    var apiUrlInput by rememberSaveable { mutableStateOf("https://license-portal.example/nissandiag/activate.php?action=api") }
    // Both input fields are kept at this level rather than inside their panels. A serial typed on
    // one tab therefore survives a visit to the other tab.
    var keyInput by rememberSaveable { mutableStateOf("") }
    val language = LocalAppLanguage.current
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val deviceCode = licenseStatus.deviceCode
    // Keyed on deviceCode, so the pretty form is recomputed only when the code itself changes, not
    // on every recomposition.
    val deviceCodePretty = remember(deviceCode) { LicenseCodec.formatDeviceCodePretty(deviceCode) }
    // Used as an expression, so the when must cover every LicenseState. A new state added to that
    // enum will not compile until it gets a colour here.
    val statusColor = when (licenseStatus.state) {
        LicenseState.ACTIVATED_PERM, LicenseState.ACTIVATED_TIMED -> statusGreen
        LicenseState.DEMO_ACTIVE -> iconCyan
        LicenseState.DEMO_EXPIRED, LicenseState.CLOCK_TAMPERED -> dangerRed
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The back callback is passed only when both canNavigateBack and isAllowed hold; otherwise
        // null is passed. Battery voltage and connection status are fixed constants because this
        // screen shows no vehicle data.
        CyanTopBar(
            title = if (licenseStatus.isAllowed) {
                tr("Лицензия и демо-режим", "License & Trial")
            } else {
                tr("Активация программы", "App Activation")
            },
            onBack = if (canNavigateBack && licenseStatus.isAllowed) onBack else null,
            batteryVoltage = 0.0,
            connectionStatus = ConnectionStatus.DISCONNECTED,
            isDemoMode = licenseStatus.state == LicenseState.DEMO_ACTIVE
        )

        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = surfaceDark,
            contentColor = iconCyan
        ) {
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text(tr("Онлайн (license-portal.example)", "Online (license-portal.example)"), fontSize = 12.sp) }
            )
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { Text(tr("Оффлайн (ключ NCD)", "Offline (NCD key)"), fontSize = 12.sp) }
            )
        }

        // weight(1f) gives this column all the height left below the tabs. verticalScroll is
        // placed before padding, so the padding scrolls with the content. navigationBarsPadding
        // keeps the last buttons clear of the system navigation bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(14.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceDark, RoundedCornerShape(10.dp))
                    .border(1.dp, statusColor.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "NissanDiag v3.4.4",
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The detail text and the expiry label below it are shown as LicenseStatus
                // supplies them, without passing through tr.
                Text(
                    text = licenseStatus.detailRu,
                    color = statusColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = tr("Срок действия: ", "Valid until: ") + licenseStatus.expiryLabelRu,
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }

            // Device ID
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceElevated, RoundedCornerShape(10.dp))
                    .border(1.dp, dividerColor, RoundedCornerShape(10.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = tr("Идентификатор устройства (Device ID)", "Device Identifier (Device ID)"),
                    color = textSecondary,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = deviceCodePretty,
                        color = iconCyan,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // Copies the formatted device code, not the raw deviceCode, and then reports
                    // the result through onCopyNotice. Click handlers run outside composition, so
                    // the language captured at the top is passed to tr explicitly.
                    OutlinedButton(
                        onClick = {
                            clipboardManager.setText(AnnotatedString(deviceCodePretty))
                            onCopyNotice(
                                tr(
                                    "ID устройства $deviceCodePretty скопирован",
                                    "Device ID $deviceCodePretty copied",
                                    language
                                )
                            )
                        }
                    ) {
                        Text(tr("Копировать", "Copy"), fontSize = 12.sp)
                    }
                }
            }

            // Only the selected panel is composed. The other panel's fields keep their values in
            // the state above.
            if (selectedTab == 0) {
                // ONLINE
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(10.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = tr("Онлайн-активация через сайт license-portal.example", "Online activation via license-portal.example"),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = tr(
                            "Если на телефоне есть интернет, просто введите полученный Серийный номер — ключ загрузится и применится автоматически.",
                            "If your phone is online, enter your Serial Number and the license key will be fetched and activated automatically."
                        ),
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                    OutlinedTextField(
                        value = serialInput,
                        onValueChange = { raw ->
                            serialInput = raw.uppercase(Locale.US).filter { it.isLetterOrDigit() || it == '-' }.take(32)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("Серийный номер", "Serial Number")) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = apiUrlInput,
                        onValueChange = { apiUrlInput = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("Ссылка активации (API)", "Activation API URL")) },
                        singleLine = true
                    )
                    Button(
                        onClick = { onActivateOnline(serialInput, apiUrlInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = serialInput.trim().length >= 6 && !isActivatingOnline,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) {
                        Text(
                            if (isActivatingOnline) tr("Запрос к серверу…", "Contacting server…")
                            else tr("Активировать по Серийному номеру", "Activate with Serial Number"),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            } else {
                // OFFLINE
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(surfaceDark, RoundedCornerShape(10.dp))
                        .border(1.dp, dividerColor, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = tr(
                            "Оффлайн-активация (в гараже без интернета)",
                            "Offline activation (no internet needed)"
                        ),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = tr(
                            "Откройте license-portal.example/nissandiag/ на любом устройстве, введите Серийный номер и ID $deviceCodePretty, чтобы получить ключ NCD4-...",
                            "Open license-portal.example/nissandiag/ on any device, enter your Serial Number and ID $deviceCodePretty to get an NCD4-... key."
                        ),
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                    OutlinedTextField(
                        value = keyInput,
                        onValueChange = { raw ->
                            keyInput = raw.uppercase(Locale.US)
                                .filter { it.isLetterOrDigit() || it == '-' || it == ' ' }
                                .take(144)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("Ключ активации (NCD4-...)", "Activation key (NCD4-...)")) },
                        singleLine = true
                    )
                    Button(
                        onClick = { onActivateKey(keyInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = keyInput.trim().length >= 16,
                        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                    ) {
                        Text(
                            tr("Активировать ключом", "Activate with key"),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // This reads the clipboard and looks for "NCD4" followed by 3 or more
                    // alphanumeric groups separated by '-' or whitespace, in any case, e.g. "ncd4
                    // aaaa-bbbb-cccc" inside longer text. With no match, the whole clipboard text
                    // is used instead.
                    OutlinedButton(
                        onClick = {
                            val raw = clipboardManager.getText()?.text ?: ""
                            val match = Regex("NCD4[-\\s]*[0-9A-Za-z]+(?:[-\\s]*[0-9A-Za-z]+){2,}", RegexOption.IGNORE_CASE)
                                .find(raw)?.value ?: raw
                            val cleaned = match.trim().uppercase(Locale.US)
                            if (cleaned.startsWith("NCD4")) {
                                // The pasted value is assigned directly, so it does not go through
                                // the field's filter or 144-char cap. It is submitted without the
                                // 16-character check the Activate button applies.
                                keyInput = cleaned
                                // Only the NCD4 prefix decides whether the text is submitted.
                                // Clipboard text such as "ncd4-ab" has too few groups to match the
                                // regex, yet the fallback still upper-cases it and submits
                                // "NCD4-AB". Updating keyInput first makes the field show exactly
                                // what was sent.
                                onActivateKey(cleaned)
                            } else {
                                // Reached when the clipboard is empty or null (which becomes an
                                // empty string), or when the whole text does not start with NCD4
                                // after trimming, for example "hello" becoming "HELLO". Nothing is
                                // submitted, and keyInput keeps its previous value.
                                onCopyNotice(tr("В буфере обмена не найден ключ NCD4-...", "No NCD4-... key found in clipboard", language))
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(tr("📋 Вставить ключ из буфера", "📋 Paste key from clipboard"), fontSize = 12.sp)
                    }
                }
            }

            // Uses the same condition as the top bar's back action, so this button and the top
            // bar's back action appear or are withheld together.
            if (canNavigateBack && licenseStatus.isAllowed) {
                Spacer(Modifier.height(2.dp))
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = if (licenseStatus.state == LicenseState.DEMO_ACTIVE) {
                            // daysLeft is joined into the label as is. A value of 3 gives
                            // "Continue in Demo (3d left)".
                            tr("Продолжить в демо (" + licenseStatus.daysLeft + " дн.)", "Continue in Demo (" + licenseStatus.daysLeft + "d left)")
                        } else {
                            tr("Назад в программу", "Back to App")
                        },
                        color = warningAmber
                    )
                }
            }

            // The purchase page address carries the raw deviceCode, not the formatted form, as a
            // query parameter. FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context
            // that may not be an Activity. runCatching discards any failure, such as no app being
            // able to open the address, so the tap then does nothing.
            OutlinedButton(
                onClick = {
                    val url = "https://license-portal.example/nissandiag/buy.php?device_id=${licenseStatus.deviceCode}"
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Купить PRO / Получить серийник на license-portal.example", "Buy PRO / Get Serial on license-portal.example", language), fontSize = 12.sp, color = iconCyan)
            }
            
            // Opens the support chat address in the same way. A failed launch is discarded
            // silently, with no notice shown.
            OutlinedButton(
                onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/diag_support")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(tr("Связаться в Telegram (@diag_support)", "Chat on Telegram (@diag_support)", language), fontSize = 12.sp, color = iconCyan)
            }
        }
    }
}
