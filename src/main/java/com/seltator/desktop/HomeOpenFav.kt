/*
 * Action that opens the browse screen for favorites.
 */
package com.seltator.desktop

object HomeOpenFav : () -> Unit {
    override fun invoke() = App.go(Screen.Browse(Kind.FAV))
}
