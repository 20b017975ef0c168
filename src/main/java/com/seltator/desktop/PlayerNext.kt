/*
 * Moves to the following entry by passing index.value + 1 to playIndex along with the shared index
 * state, playable, player and prefs.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

import com.seltator.player.data.Playable
import com.seltator.player.data.Prefs

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerNext(
    private val index: MutableState<Int>,
    private val c: Playable,
    private val p: EmbeddedMediaPlayer,
    private val prefs: Prefs,
) : () -> Unit {
    override fun invoke() {
        // There is no upper bound check here, so the last index plus one reaches playIndex
        // unchanged.
        playIndex(index, c, p, prefs, index.value + 1)
    }
}
