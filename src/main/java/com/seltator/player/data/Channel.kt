/*
 * Immutable channel entry; logo, epgId and streamId may be null.
 */
package com.seltator.player.data

data class Channel(val key: String, val name: String, val logo: String?, val group: String, val url: String, val epgId: String?, val streamId: Int?)
