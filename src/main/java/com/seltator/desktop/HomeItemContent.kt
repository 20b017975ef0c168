/*
 * Draws one continue-watching row. Series items show their last-watched label and open the series
 * screen. Other items show the resume time and a progress fraction, and start playback.
 */
package com.seltator.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seltator.player.data.Prefs
import com.seltator.player.data.VodItem
import com.seltator.player.data.VodKind

/**
 * Row content for the home screen's continue-watching list; the captured
 * values are passed in as constructor parameters.
 */
class HomeItemContent(
    private val items: List<Any>,
    private val prefs: Prefs
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        val m = items[idx] as VodItem
        if (m.kind == VodKind.SERIES) {
            val st = prefs.seriesLast(m.key)
            // If seriesLast has no entry for the key, the subtitle falls back to "devam et".
            RowCard(m.name, "Dizi · " + (st?.second ?: "devam et"),
                m.poster, null, onClick = remember(m) { HomeOpenSeriesItem(m) })
        } else {
            val pos = prefs.position(m.key); val d = prefs.duration(m.key)
            RowCard(m.name, "Film · Kaldığın yer " + fmtTime(pos),
                m.poster, if (d > 0) pos.toFloat() / d else null, onClick = remember(m) { HomePlayItem(m) })
        }
    }
}
