/*
 * Teardown for the player composition: it saves progress, detaches the event listener, stops
 * playback, clears the cached frame, passes null to Remote.setNow and leaves fullscreen.
 */
package com.seltator.desktop

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.seltator.player.data.Playable
import com.seltator.player.data.Prefs
import com.seltator.player.data.Remote

import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

class PlayerDisposeEffect(
    private val player: EmbeddedMediaPlayer,
    private val listener: MediaPlayerEventListener,
    private val context: Context,
    private val playable: Playable,
    private val prefs: Prefs,
) : DisposableEffectResult {
    override fun dispose() {
        // Saving runs before stop(), so it reads the player while playback is still live.
        saveProgress(playable, player, prefs)
        // The listener is removed before stop(), so events caused by stopping are not delivered to
        // it.
        player.events().removeMediaPlayerEventListener(listener)
        player.controls().stop()
        Vlc.clearFrame()
        Remote.setNow(context, null)
        App.fullscreen = false
    }
}
