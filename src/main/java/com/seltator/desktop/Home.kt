/*
 * The Home screen: the active list's name, tiles for live TV, films, series, favourites and
 * search, the continue-watching row (App.prefs.continueKeys found among Repo's films and series)
 * and the recent channels row (App.prefs.recent through Repo.channel), plus reload, list picker,
 * adult filter and update actions. Every action is one of the Home* objects. It recomposes on
 * App.catalog, so a reload or an adult toggle refreshes the rows.
 */
package com.seltator.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltator.player.data.Adult
import com.seltator.player.data.Channel
import com.seltator.player.data.Remote
import com.seltator.player.data.Repo
import com.seltator.player.data.VodItem

/**
 * Builds the continue-watching and recent-channel lists from prefs and Repo, then lays out the
 * header, the tiles and the two rows.
 */
@Composable
fun HomeScreen() {
    // Reading App.catalog here both subscribes the screen and keys the two remembers below, so a
    // reload or an adult toggle rebuilds both lists.
    val catalog = App.catalog
    val prefs = App.prefs
    // HomeScreen leaves composition when another screen opens, so these lists are also rebuilt on
    // each return to Home, picking up newly watched items.
    val cont: List<VodItem> = remember(catalog) {
        // Films and series share one lookup. If a key exists in both, associateBy keeps the series
        // entry because it comes later.
        val byKey = (Repo.allMovies + Repo.allSeries).associateBy { it.key }
        // Order follows prefs.continueKeys(). Keys with no matching item are dropped, so the row
        // can be shorter than the stored list.
        prefs.continueKeys().mapNotNull { byKey[it] }
    }
    // The same rule applies to channels: ids that Repo.channel cannot resolve are left out.
    val recent: List<Channel> = remember(catalog) { prefs.recent().mapNotNull { Repo.channel(it) } }

    // The padding sits inside the scroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp)) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Title(Remote.activeName(prefs), 30)
                // These are counts of single items, while the tiles below count categories.
                Dim("${Repo.allChannels.size} kanal · ${Repo.allMovies.size} film · ${Repo.allSeries.size} dizi", 14)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill("Yenile", onClick = HomeReloadSource)
                Pill("Listeler", onClick = HomeSetListPicker)
                // The label and highlight follow Adult.unlocked.
                Pill(if (Adult.unlocked) "18+ açık" else "18+", selected = Adult.unlocked, onClick = HomeSetAdultAsk)
                Pill("Güncelle", onClick = HomeUpdateInstall)
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Tile(Kind.LIVE.label, "${Repo.live.size} kategori", HomeOpenLive)
            Tile(Kind.MOVIE.label, "${Repo.movies.size} kategori", HomeOpenMovie)
            Tile(Kind.SERIES.label, "${Repo.series.size} kategori", HomeOpenSeriesList)
            Tile(Kind.FAV.label, "İşaretlediklerin", HomeOpenFav)
            Tile("Ara", "Kanal, film, dizi", HomeOpenSearch)
        }
        // The whole section, title included, is left out when the list is empty.
        if (cont.isNotEmpty()) {
            Section("İzlemeye devam et")
            // The content holder is rebuilt only when cont changes.
            val content = remember(cont) { HomeItemContent(cont, prefs) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Called directly: a composable class can't stand in for the item-content lambda.
                items(
                    count = cont.size,
                    key = HomeItemKey({ (it as VodItem).key }, cont),
                    contentType = HomeItemContentType(HomeItemsNoKey, cont),
                ) { content(this, it) }
            }
        }
        if (recent.isNotEmpty()) {
            Section("Son izlenen kanallar")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The key lambda prefixes the index, so a channel listed twice still gets distinct
                // keys: [a, b, a] gives "0:a", "1:b", "2:a".
                items(
                    count = recent.size,
                    key = HomeIndexedKey({ i, ch -> "$i:${(ch as Channel).key}" }, recent),
                    contentType = HomeIndexedContentType(recent),
                ) { i ->
                    val ch = recent[i]
                    // remember keeps one click object per list and index across recompositions.
                    RowCard(ch.name, ch.group, ch.logo, null, onClick = remember(recent, i) { HomePlayChannel(recent, i) })
                }
            }
        }
    }
}

/**
 * Tiles are a fixed 200 by 110dp, so five of them with 14dp gaps take 1056dp, and the Row does not
 * wrap.
 */
@Composable
private fun Tile(title: String, sub: String, onClick: () -> Unit) {
    Glass(Modifier.width(200.dp).height(110.dp), onClick = onClick) {
        Column(Modifier.padding(18.dp)) {
            Title(title, 20)
            Spacer(Modifier.size(6.dp))
            Dim(sub, 13)
        }
    }
}

/**
 * Gives each row section 28dp above its title and 10dp below it.
 */
@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(28.dp))
    Title(title, 19)
    Spacer(Modifier.height(10.dp))
}
