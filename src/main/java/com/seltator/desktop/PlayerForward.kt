/*
 * Skips playback thirty seconds ahead, since skipTime takes a relative offset in milliseconds.
 */
package com.seltator.desktop

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerForward(
    private val p: EmbeddedMediaPlayer,
) : () -> Unit {
    override fun invoke() {
        p.controls().skipTime(30_000L)
    }
}
