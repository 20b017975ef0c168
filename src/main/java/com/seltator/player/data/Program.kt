/*
 * Immutable value pairing start and end Longs with a title and an optional, nullable description.
 */
package com.seltator.player.data

data class Program(val start: Long, val end: Long, val title: String, val desc: String?)
