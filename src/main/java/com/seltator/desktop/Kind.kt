package com.seltator.desktop

/**
 * Content categories, each carrying the Turkish label shown for it.
 */
enum class Kind(val label: String) { LIVE("Canlı TV"), MOVIE("Filmler"), SERIES("Diziler"), FAV("Favoriler") }
