/*
 * Parameterless callback that navigates back by delegating straight to App.back().
 */
package com.seltator.desktop

object PlayerBackAction : () -> Unit {
    override fun invoke() = App.back()
}
