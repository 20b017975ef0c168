/*
 * Action that navigates the app to the search screen.
 */
package com.seltator.desktop

object HomeOpenSearch : () -> Unit {
    override fun invoke() = App.go(Screen.Search)
}
