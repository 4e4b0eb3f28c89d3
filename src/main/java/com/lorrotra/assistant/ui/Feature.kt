package com.lorrotra.assistant.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A feature card: texts, icon, accent color and highlight lines. */
internal data class Feature(
    val title: String,
    val subtitle: String,
    val tagline: String,
    val icon: ImageVector,
    val color: Color,
    val highlights: List<String>,
    val detail: String,
)
