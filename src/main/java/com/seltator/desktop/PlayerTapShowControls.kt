/*
 * Tap handler for the video surface that chooses between the player and the overlay from the
 * controls flag; the tap offset is never used.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerTapShowControls(
    private val p: EmbeddedMediaPlayer,
    private val controls: MutableState<Boolean>,
    private val lastMove: MutableState<Long>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // With controls visible a tap toggles pause, otherwise it only reveals the controls
        if (controls.value) p.controls().pause() else pokeControls(controls, lastMove)
    }
}
