/*
 * Button callback that forwards directly to the player's pause control.
 */
package com.seltator.desktop

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerPauseAction(private val p: EmbeddedMediaPlayer) : () -> Unit {
    override fun invoke() {
        p.controls().pause()
    }
}
