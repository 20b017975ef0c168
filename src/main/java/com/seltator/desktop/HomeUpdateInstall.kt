/*
 * Zero-argument action that starts the update install through Updater.install.
 */
package com.seltator.desktop

object HomeUpdateInstall : () -> Unit {
    override fun invoke() = Updater.install()
}
