/*
 * Holds the app's colours as ARGB constants, where card, cardHi and line are translucent whites
 * laid over the dark background.
 */
package com.seltator.desktop

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Uygulamanın renk paleti. */
object C {
    val bg = Color(0xFF0B0F17)
    val bg2 = Color(0xFF121826)
    val card = Color(0x1AFFFFFF)
    val cardHi = Color(0x33FFFFFF)
    val line = Color(0x26FFFFFF)
    val text = Color(0xFFF1F5FB)
    val dim = Color(0xFF9AA6B8)
    val accent = Color(0xFF4DA3FF)
    val ok = Color(0xFF3ECF8E)
    val warn = Color(0xFFF2C94C)
    val err = Color(0xFFFF6B6B)
    val pink = Color(0xFFFF4D7D)

    /**
     * The gradient starts and ends on bg, with a slightly lighter blue in the middle, so both
     * corners match the plain background.
     */
    val bgBrush: Brush = Brush.linearGradient(listOf(bg, Color(0xFF151C2C), bg))
}
