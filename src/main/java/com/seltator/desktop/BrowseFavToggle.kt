/*
 * Favourite star of one grid card: flips the item's favourite mark in Prefs, then bumps favTick so
 * the browse grid is drawn again with the new mark.
 */
package com.seltator.desktop

import androidx.compose.runtime.MutableState

import com.seltator.player.data.Prefs
import com.seltator.player.data.VodItem

class BrowseFavToggle(
    private val prefs: Prefs,
    private val m: VodItem,
    private val favTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        prefs.toggleFav(m.key)
        favTick.value++
    }
}
