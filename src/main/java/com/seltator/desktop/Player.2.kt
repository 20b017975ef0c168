/*
 * Renders a white icon in a circular-tap icon button whose outer size, icon size and tint follow
 * the big and enabled flags.
 */
package com.seltator.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// A composable button that wraps an icon in an icon button, sized by whether it is big
// and tinted by whether it is enabled.
@Composable
fun CtlButton(icon: ImageVector, label: String, enabled: Boolean = true, big: Boolean = false, onClick: () -> Unit) {
    val size = if (big) 64.dp else 48.dp
    // The same enabled flag that stops clicks here also picks the dimmed tint below.
    IconButton(onClick = onClick, modifier = Modifier.size(size), enabled = enabled) {
        // A disabled button gets white at alpha 0x55, about 33% opacity.
        val tint = if (enabled) Color.White else Color(0x55FFFFFF)
        // This leaves 10dp padding per side when small (48 vs 28) and 12dp when big (64 vs 40).
        val iconSize = if (big) 40.dp else 28.dp
        Icon(imageVector = icon, contentDescription = label, tint = tint, modifier = Modifier.size(iconSize))
    }
}
