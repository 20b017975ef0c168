/*
 * Exit callback that, like the back action, only calls App.back().
 */
package com.seltator.desktop

object PlayerExitAction : () -> Unit {
    override fun invoke() = App.back()
}
