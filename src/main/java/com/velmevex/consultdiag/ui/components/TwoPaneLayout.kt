/*
 * Chooses a Row or a Column from the caller's isLandscape flag; it does not read the screen
 * configuration itself. Both arrangements use 10 dp gaps.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Two panes side by side in landscape, one under the other in portrait.
 */
@Composable
fun TwoPaneLayout(
    isLandscape: Boolean,
    left: @Composable () -> Unit,
    right: @Composable () -> Unit
) {
    if (isLandscape) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights give each pane half the row. Each pane is its own Column, so several
            // items from left or right stack inside their own half.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) { left() }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) { right() }
        }
    } else {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            left()
            right()
        }
    }
}
