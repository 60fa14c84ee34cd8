package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.disconnectCoral
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber

/**
 * Home footer: adapter, protocol and ECU state, the last error, and Connect / Demo while
 * disconnected or Disconnect while a link is up or being set up.
 */
@Composable
fun ConnectionStatusFooter(
    configuredProtocolName: String,
    connectionStatus: ConnectionStatus,
    ecuConnected: Boolean,
    adapterLabel: String,
    isDemoMode: Boolean,
    errorMessage: String?,
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit,
    onDisconnect: () -> Unit
) {
    val statusColor = when (connectionStatus) {
        ConnectionStatus.CONNECTED -> if (ecuConnected) statusGreen else warningAmber
        ConnectionStatus.CONNECTING, ConnectionStatus.INITIALIZING -> warningAmber
        ConnectionStatus.ERROR -> dangerRed
        ConnectionStatus.DISCONNECTED -> disconnectCoral
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = connectionStatus.displayName + when {
                connectionStatus != ConnectionStatus.CONNECTED -> ""
                ecuConnected -> " • ЭБУ отвечает"
                else -> " • ЭБУ не отвечает"
            } + if (isDemoMode) " • ДЕМО" else "",
            color = statusColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "$adapterLabel • $configuredProtocolName",
            color = textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (!errorMessage.isNullOrBlank()) {
            Text(errorMessage, color = dangerRed, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (connectionStatus == ConnectionStatus.DISCONNECTED || connectionStatus == ConnectionStatus.ERROR) {
                Button(
                    onClick = onConnect,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
                ) { Text("Подключить") }
                OutlinedButton(onClick = onConnectDemo, modifier = Modifier.weight(1f)) { Text("Демо") }
            } else {
                OutlinedButton(onClick = onDisconnect, modifier = Modifier.weight(1f)) { Text("Отключить") }
            }
        }
    }
}
