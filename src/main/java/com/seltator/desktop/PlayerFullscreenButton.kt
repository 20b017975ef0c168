/*
 * Button counterpart of the fullscreen tap handler, which negates App.fullscreen.
 */
package com.seltator.desktop

object PlayerFullscreenButton : () -> Unit {
    override fun invoke() {
        App.fullscreen = !App.fullscreen
    }
}
