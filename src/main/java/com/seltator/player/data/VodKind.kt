/*
 * Tells movies, series and episodes apart within one VodItem list.
 */
package com.seltator.player.data

enum class VodKind { MOVIE, SERIES, EPISODE }
