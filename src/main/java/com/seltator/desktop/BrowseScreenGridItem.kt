/*
 * Renders one browse-grid cell: it casts the item at the given index to VodItem, reads its
 * favorite flag from Prefs, and draws a PosterCard with a favorite toggle and an open action.
 */
package com.seltator.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.seltator.player.data.Prefs
import com.seltator.player.data.VodItem

/**
 * Grid cell content for the browse screen; the captured values are passed in
 * as constructor parameters.
 */
class BrowseScreenGridItem(
    private val items: List<Any>,
    private val prefs: Prefs,
    private val favTick: MutableState<Int>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        idx: Int
    ) {
        val m = items[idx] as VodItem
        val fav = prefs.isFav(m.key)
        // remember(m) keeps one open handler per item across recompositions, while the favorite
        // handler is rebuilt on every call.
        PosterCard(m, fav, onFav = BrowseFavToggle(prefs, m, favTick), onClick = remember(m) { BrowseOpenItem(m) })
    }
}
