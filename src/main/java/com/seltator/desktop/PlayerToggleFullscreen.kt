/*
 * Tap handler that flips App.fullscreen and ignores where the tap landed.
 */
package com.seltator.desktop

import androidx.compose.ui.geometry.Offset

object PlayerToggleFullscreen : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        App.fullscreen = !App.fullscreen
    }
}
