/*
 * Displays the raw reply text exactly as given, in a monospace font so that hex bytes line up in
 * columns. SelectionContainer wraps only the body, so the reply can be selected and copied while
 * the title cannot.
 */
package com.velmevex.consultdiag.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary

/**
 * Raw adapter replies in monospace, selectable for copying. An empty reply shows a dash.
 */
@Composable
fun RawHexDebugCard(title: String, rawHex: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The title uses the secondary colour at 12 sp, one size above the 11 sp body, so it reads
        // as a caption over the data.
        Text(title, color = textSecondary, fontSize = 12.sp)
        SelectionContainer {
            // ifBlank also catches whitespace-only text, so a reply made only of spaces or line
            // breaks also shows the dash.
            Text(
                rawHex.ifBlank { "—" },
                color = textPrimary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
