/*
 * Wraps a Material3 AlertDialog whose look depends on one flag. isDanger makes both the warning
 * icon and the confirm button red; otherwise the icon is amber and the button is header cyan. The
 * dialog keeps no state: the caller shows it by composing it and removes it in its own onConfirm
 * and onDismiss handlers.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.warningAmber

/**
 * Confirmation before a write to a control unit or a deletion. [isDanger] paints the action red.
 */
@Composable
fun SafetyConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    isDanger: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls onDismiss, the same as the cancel text button, so the
    // caller only ever sees two outcomes.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Warning, contentDescription = null, tint = if (isDanger) dangerRed else warningAmber) },
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = if (isDanger) dangerRed else CyanHeader)
            ) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        }
    )
}
