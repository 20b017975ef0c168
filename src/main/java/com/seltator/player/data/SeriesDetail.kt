package com.seltator.player.data

/** Detail of a single series. */
data class SeriesDetail(
    val plot: String, val cast: String, val director: String,
    val genre: String, val rating: String, val year: String,
    val cover: String?,
    val episodes: List<Episode>
)
