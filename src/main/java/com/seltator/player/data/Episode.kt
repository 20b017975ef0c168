/*
 * Immutable episode entry with its season, episode number and URL.
 */
package com.seltator.player.data

data class Episode(val key: String, val season: Int, val number: Int, val title: String, val url: String)
