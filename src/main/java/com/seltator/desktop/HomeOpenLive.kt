/*
 * Action that opens the browse screen for live items.
 */
package com.seltator.desktop

object HomeOpenLive : () -> Unit {
    override fun invoke() = App.go(Screen.Browse(Kind.LIVE))
}
