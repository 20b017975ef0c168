/*
 * Names the two source kinds a SourceConfig can be built from.
 */
package com.seltator.player.data

enum class SourceType { XTREAM, M3U }
