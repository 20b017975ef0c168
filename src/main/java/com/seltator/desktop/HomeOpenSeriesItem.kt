/*
 * Action bound to one VodItem that opens its Series screen.
 */
package com.seltator.desktop

import com.seltator.player.data.VodItem

class HomeOpenSeriesItem(private val m: VodItem) : () -> Unit {
    override fun invoke() {
        App.go(Screen.Series(m))
    }
}
