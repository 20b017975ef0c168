package com.seltator.player.data

/** Browsing model covering movies, series and episodes. */
data class VodItem(
    val key: String,
    val name: String,
    val poster: String?,
    val group: String,
    val url: String?,
    val kind: VodKind,
    val seriesId: Int?,
    val rating: Float = 0f,
    val added: Long = 0,
    val genre: String = "",
    val year: Int = 0,
    val tmdb: Int = 0,
    val plot: String = ""
)
