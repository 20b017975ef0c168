/*
 * Plays one VodItem as a single-entry playlist starting at index 0.
 */
package com.seltator.desktop

import com.seltator.player.data.VodItem

class HomePlayItem(private val m: VodItem) : () -> Unit {
    override fun invoke() = play(listOf(m.playable()), 0)
}
