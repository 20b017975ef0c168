/*
 * Jumps playback back ten seconds through vlcj's relative, millisecond-based skipTime.
 */
package com.seltator.desktop

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerRewind(
    private val p: EmbeddedMediaPlayer,
) : () -> Unit {
    override fun invoke() {
        p.controls().skipTime(-10_000L)
    }
}
