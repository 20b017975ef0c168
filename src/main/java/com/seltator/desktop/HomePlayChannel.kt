/*
 * Plays the recent channel list, starting at the captured index i.
 */
package com.seltator.desktop

import com.seltator.player.data.Channel

class HomePlayChannel(
    private val recent: List<Channel>,
    private val i: Int
) : () -> Unit {
    override fun invoke() = playChannels(recent, i)
}
