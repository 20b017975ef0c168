/*
 * Moves to the previous entry by passing index.value - 1 to playIndex along with the shared index
 * state, playable, player and prefs.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

import com.seltator.player.data.Playable
import com.seltator.player.data.Prefs

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerPrevious(
    private val index: MutableState<Int>,
    private val c: Playable,
    private val p: EmbeddedMediaPlayer,
    private val prefs: Prefs,
) : () -> Unit {
    override fun invoke() {
        // There is no bounds check here, so at index 0 this passes -1.
        playIndex(index, c, p, prefs, index.value - 1)
    }
}
