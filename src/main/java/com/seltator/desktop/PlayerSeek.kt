/*
 * Slider callback that seeks the player, mirrors the new position into the time state, and then
 * pokes the controls.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerSeek(
    private val p: EmbeddedMediaPlayer,
    private val time: MutableState<Long>,
    private val controls: MutableState<Boolean>,
    private val lastMove: MutableState<Long>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The float is truncated to whole milliseconds, so 12345.9f becomes 12345.
        p.controls().setTime(value.toLong())
        time.value = value.toLong()
        pokeControls(controls, lastMove)
    }
}
