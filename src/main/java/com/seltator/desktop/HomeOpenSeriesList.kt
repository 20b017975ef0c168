/*
 * Action that opens the browse screen for the series list.
 */
package com.seltator.desktop

object HomeOpenSeriesList : () -> Unit {
    override fun invoke() = App.go(Screen.Browse(Kind.SERIES))
}
