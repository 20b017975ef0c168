/*
 * Routes window key presses, acting only on key-down. While the player screen is shown, the player
 * callback gets the first chance to handle the key. After that, Esc and Backspace navigate or
 * leave fullscreen, F11 toggles fullscreen, and digits on the home screen go to Adult. Returning
 * true consumes the event.
 */
package com.seltator.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import com.seltator.player.data.Adult

/** Klavye kısayolları: Esc/Backspace, F11 ve rakamlar. */
object Keys {
    /**
     * A return of true means the player handled the key and nothing else runs.
     */
    var player: ((KeyEvent) -> Boolean)? = null // oynatıcı açıkken önce o dinler

    fun handle(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        if (App.screen == Screen.Player && player?.invoke(e) == true) return true
        when (e.key) {
            Key.Escape, Key.Backspace -> {
                // Yazı alanında Backspace silmeli; Backspace ile geri yalnız oynatıcıda
                if (e.key == Key.Backspace && App.screen != Screen.Player) return false
                // Outside the player, the first Esc only leaves fullscreen, and a later press goes
                // back.
                if (App.fullscreen && App.screen != Screen.Player) App.fullscreen = false
                else App.back(); return true
            }
            Key.F11 -> { App.fullscreen = !App.fullscreen; return true }
        }
        // Rakamlar gizli erişim tohumu — yalnız ana sayfada
        val c = e.utf16CodePoint.toChar()
        // When Adult.feedDigit returns true, the key is consumed and a notice reflecting
        // Adult.unlocked is shown.
        if (c in '0'..'9' && App.screen == Screen.Home && !adultAskOpen && Adult.feedDigit(c)) {
            App.catalog++
            App.say(if (Adult.unlocked) "Yetişkin içerik açıldı" else "Yetişkin içerik kapatıldı")
            return true
        }
        return false
    }
}
