/*
 * Opens one grid item: a series goes to its Series screen, a film or an episode plays on its own.
 */
package com.seltator.desktop

import com.seltator.player.data.VodItem
import com.seltator.player.data.VodKind

class BrowseOpenItem(private val m: VodItem) : () -> Unit {
    override fun invoke() {
        if (m.kind == VodKind.SERIES) App.go(Screen.Series(m)) else play(listOf(m.playable()), 0)
    }
}
