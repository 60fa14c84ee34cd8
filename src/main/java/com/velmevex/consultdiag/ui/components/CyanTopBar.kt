package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.disconnectCoral
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.warningAmber
import java.util.Locale

/**
 * Screen header: back arrow (only when [onBack] is given), title, link status, battery voltage
 * and a demo marker.
 */
@Composable
fun CyanTopBar(
    title: String,
    onBack: (() -> Unit)?,
    batteryVoltage: Double = 0.0,
    connectionStatus: ConnectionStatus,
    isDemoMode: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CyanHeader)
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (isDemoMode) {
            Text(
                text = "ДЕМО",
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .background(warningAmber, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.Black,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = connectionStatus.displayName,
                color = statusColor(connectionStatus),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // No reading yet (0.0) shows no voltage line.
            if (batteryVoltage > 0.0) {
                Text(
                    text = String.format(Locale.US, "%.1f В", batteryVoltage),
                    color = Color.White,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}

private fun statusColor(status: ConnectionStatus): Color = when (status) {
    ConnectionStatus.CONNECTED -> statusGreen
    ConnectionStatus.CONNECTING, ConnectionStatus.INITIALIZING -> warningAmber
    ConnectionStatus.ERROR -> dangerRed
    ConnectionStatus.DISCONNECTED -> disconnectCoral
}
