/*
 * Shows an amber warning panel with two equal buttons that pass control straight back to the
 * caller: one calls onConnect and the other onConnectDemo. The component holds no state and does
 * not check the connection itself. The caller decides when to show it, as BcmComfortScreen does
 * whenever its status is not CONNECTED.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber

/**
 * Shown while the adapter is not connected: connect to the adapter or start the demo simulator.
 */
@Composable
fun NotConnectedBanner(
    onConnect: () -> Unit,
    onConnectDemo: () -> Unit
) {
    // The fill is the same amber at 14% alpha, so the tinted background and the solid amber border
    // stay in one hue.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(warningAmber.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .border(1.dp, warningAmber, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The heading, hint and button labels are literal Russian strings, not tr calls.
        Text("Адаптер не подключён", color = warningAmber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "Подключитесь к ELM327 или запустите демо-режим, чтобы получать данные.",
            color = textSecondary,
            fontSize = 12.sp
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take weight(1f) and split the row evenly. Only the connect button is
            // filled with the header cyan; the demo button is outlined.
            Button(
                onClick = onConnect,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
            ) { Text("Подключить") }
            OutlinedButton(onClick = onConnectDemo, modifier = Modifier.weight(1f)) { Text("Демо") }
        }
    }
}
