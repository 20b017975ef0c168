/*
 * Invalidates Repo and reloads from the saved config, doing nothing when no config exists.
 */
package com.seltator.desktop

import com.seltator.player.data.Repo

object HomeReloadSource : () -> Unit {
    override fun invoke() {
        App.prefs.config?.let { Repo.invalidate(); App.load(it) }
    }
}
