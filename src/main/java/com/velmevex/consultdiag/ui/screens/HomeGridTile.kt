/*
 * Describes one grid tile by route, title and icon; badge defaults to null, meaning no badge.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeGridTile(
    val route: String,
    val title: String,
    val icon: ImageVector,
    val badge: String? = null
)
