/*
 * Raises the tracks flag, then calls pokeControls with the shared controls and lastMove states.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

class PlayerShowTracks(
    private val tracks: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val lastMove: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        tracks.value = true
        pokeControls(controls, lastMove)
    }
}
