package com.seltator.player.data

/** A single playable item. */
data class Playable(
    val key: String,
    val title: String,
    val url: String,
    val live: Boolean,
    /** Series grouping; null when the item belongs to no series. */
    val series: String? = null,
    val season: Int = 0,
    val episode: Int = 0,
) {
    /** Hatırlanan seçimlerin anahtarı: bir dizide tüm bölümler için dizinin, yoksa kendi anahtarı. */
    val id: String get() = series ?: key
}
