/*
 * Action that opens the browse screen for movies.
 */
package com.seltator.desktop

object HomeOpenMovie : () -> Unit {
    override fun invoke() = App.go(Screen.Browse(Kind.MOVIE))
}
