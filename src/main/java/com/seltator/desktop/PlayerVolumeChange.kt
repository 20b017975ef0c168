/*
 * Volume slider callback that stores the level in shared state, applies that stored value to the
 * player's audio, and then pokes the controls.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerVolumeChange(
    private val p: EmbeddedMediaPlayer,
    private val volume: MutableState<Int>,
    private val controls: MutableState<Boolean>,
    private val lastMove: MutableState<Long>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Truncation means 49.8f becomes 49.
        volume.value = value.toInt()
        p.audio().setVolume(volume.value)
        pokeControls(controls, lastMove)
    }
}
