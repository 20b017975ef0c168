/*
 * The Browse screen of one Kind: its categories on the left and the chosen category's items on the
 * right. Channels are a list with logo, name and the programme now on (the XMLTV guide, or the
 * Xtream short EPG); a channel plays the category's channels from it. Films and series are a grid
 * of PosterCards drawn through BrowseScreenGridItem. FAV gathers the favourite channels, films and
 * series. A favourite star bumps favTick, which redraws the grid.
 */
package com.seltator.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltator.player.data.Channel
import com.seltator.player.data.Program
import com.seltator.player.data.Repo
import com.seltator.player.data.VodItem
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Picks the category map for the kind, remembers the chosen category and shows either a channel
 * list or a poster grid for it. Star taps lower down bump favTick.
 */
@Composable
fun BrowseScreen(kind: Kind) {
    val prefs = App.prefs
    // favTick is owned here and passed down to ChannelList and BrowseScreenGridItem, which
    // increment it. Reading its value on the next line subscribes this screen to those increments.
    val favTick = remember { mutableStateOf(0) }
    val tick = favTick.value
    // For LIVE, MOVIE and SERIES the third key is a constant 0, so a star tap does not rebuild the
    // map. Only FAV rebuilds it, so an unstarred item drops out at once. A change of App.catalog
    // rebuilds the map for any kind.
    val groups: Map<String, List<Any>> = remember(kind, App.catalog, if (kind == Kind.FAV) tick else 0) {
        when (kind) {
            Kind.LIVE -> Repo.live
            Kind.MOVIE -> Repo.movies
            Kind.SERIES -> Repo.series
            // The linked map keeps channels, films and series in that order. filterValues drops
            // the empty ones, so a FAV with no favourites gives an empty map and the message
            // below.
            Kind.FAV -> linkedMapOf<String, List<Any>>(
                "Kanallar" to Repo.allChannels.filter { prefs.isFav(it.key) },
                "Filmler" to Repo.allMovies.filter { prefs.isFav(it.key) },
                "Diziler" to Repo.allSeries.filter { prefs.isFav(it.key) },
            ).filterValues { it.isNotEmpty() }
        }
    }
    // Keyed on kind, so opening another Kind starts with nothing picked.
    var picked by remember(kind) { mutableStateOf<String?>(null) }
    // A pick that is no longer in groups falls back to the first key. With picked "Filmler",
    // unstarring the last favourite film removes that key, and cat becomes "Kanallar" if any
    // channel is starred. With no groups at all, cat is null.
    val cat = picked?.takeIf { it in groups } ?: groups.keys.firstOrNull()

    Row(Modifier.fillMaxSize().padding(24.dp)) {
        Column(Modifier.width(280.dp).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pill("Geri", onClick = BackAction)
                Spacer(Modifier.width(12.dp))
                Title(kind.label, 24)
            }
            Spacer(Modifier.height(16.dp))
            // The LazyColumn below is still composed, just with no rows.
            if (groups.isEmpty()) Dim(if (kind == Kind.FAV) "Henüz favori yok" else "Bu bölüm boş", 14)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(groups.keys.toList()) { g ->
                    Glass(Modifier.fillMaxWidth(), selected = g == cat, radius = 10, onClick = { picked = g }) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                            Box(Modifier.weight(1f)) { Title(g, 15) }
                            Dim("${groups[g]?.size ?: 0}", 13)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.width(20.dp))
        // A null cat gives an empty list, which draws an empty grid.
        val items = groups[cat].orEmpty()
        val channels = items.filterIsInstance<Channel>()
        // Any Channel in the category turns the whole right side into the channel list, so the
        // grid is used only for categories without channels.
        if (channels.isNotEmpty()) ChannelList(channels, favTick)
        else {
            // Keyed on tick as well as items, so each star tap builds a new cell holder and the
            // cards read their favourite marks again.
            val cell = remember(items, tick) { BrowseScreenGridItem(items, prefs, favTick) }
            // Adaptive fits as many columns of at least 170dp as the width allows: with 900dp and
            // 12dp gaps, (900 + 12) / (170 + 12) gives 5 columns. The key lambda needs every item
            // here to be a VodItem. Keys must also be unique within the grid, since a lazy grid
            // rejects a repeated key.
            LazyVerticalGrid(GridCells.Adaptive(170.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Called directly: a composable class can't stand in for the item-content lambda.
                items(count = items.size, key = { (items[it] as VodItem).key }) { cell(this, it) }
            }
        }
    }
}

/** Kanal listesi; bir kanal, listenin kanallarını o kanaldan başlayarak oynatır. */
@Composable
private fun ChannelList(list: List<Channel>, favTick: MutableState<Int>) {
    // Rows are keyed by channel key, so a category holding the same key twice would fail the lazy
    // list's uniqueness check.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(list, key = { _, ch -> ch.key }) { i, ch ->
            val fav = remember(favTick.value) { App.prefs.isFav(ch.key) }
            // Keyed on ch.key, so the guide loads once per channel while its row stays composed.
            // Until it arrives, now is null and the row shows the no-guide text.
            val now by produceState<Program?>(null, ch.key) {
                // The XMLTV guide wins. The short EPG is asked for only when there is no XMLTV
                // guide and Repo.canShortEpg allows it; otherwise the guide is null.
                val guide = Repo.xmltvPrograms(ch) ?: if (Repo.canShortEpg(ch)) Repo.shortEpg(ch) else null
                value = Repo.nowPlaying(guide)
            }
            // The whole category list goes to playChannels with this row's index, so playback
            // starts here within the category's channels.
            Glass(Modifier.fillMaxWidth().height(64.dp), radius = 10, onClick = { playChannels(list, i) }) {
                Row(Modifier.fillMaxSize().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    NetImage(ch.logo, Modifier.size(48.dp), ch.name)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Title(ch.name, 16)
                        // Start and end both go through hm, so a programme from 20:00 to 21:30
                        // reads "20:00–21:30 · title".
                        Dim(now?.let { "${hm(it.start)}–${hm(it.end)} · ${it.title}" } ?: "Yayın akışı yok", 13)
                    }
                    // Bumping favTick re-runs the fav remember in every row, and in FAV it also
                    // rebuilds BrowseScreen's groups.
                    FavStar(fav) { App.prefs.toggleFav(ch.key); favTick.value++ }
                }
            }
        }
    }
}

/**
 * t is epoch milliseconds, formatted as 24-hour time in the JVM's default time zone. A new
 * formatter is made on each call.
 */
private fun hm(t: Long) = SimpleDateFormat("HH:mm").format(Date(t))

/**
 * Shared by channel rows and poster cards. The click area is the full 30dp because clickable comes
 * before the 4dp padding, which only shrinks the drawn icon.
 */
@Composable
private fun FavStar(fav: Boolean, onClick: () -> Unit) =
    Icon(if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder, if (fav) "Favoriden çıkar" else "Favorilere ekle",
        Modifier.size(30.dp).clickable(onClick = onClick).padding(4.dp), tint = if (fav) C.warn else C.dim)

/** Film ya da dizi kartı: afiş (yoksa baş harfler), ad, yıl ve puan, favori yıldızı. */
@Composable
internal fun PosterCard(m: VodItem, fav: Boolean, onFav: () -> Unit, onClick: () -> Unit) {
    Glass(Modifier.fillMaxWidth(), onClick = onClick) {
        Column {
            Box {
                // The 2:3 ratio ties height to width, so a 170dp wide card gets a 255dp tall
                // poster.
                NetImage(m.poster, Modifier.fillMaxWidth().aspectRatio(2f / 3f), m.name)
                // Drawn after the image in the same Box, so the star sits over the poster's
                // top-right corner.
                Box(Modifier.align(Alignment.TopEnd)) { FavStar(fav, onFav) }
            }
            Column(Modifier.padding(10.dp)) {
                Title(m.name, 14)
                // Year shows only when above 0, and rating only when above 0, with one decimal in
                // the default locale. In an English locale, year 2019 and rating 6.5 give "2019 ·
                // ★ 6.5"; with neither, the group name shows instead.
                Dim(listOfNotNull(m.year.takeIf { it > 0 }?.toString(), m.rating.takeIf { it > 0f }?.let { "★ %.1f".format(it) })
                    .joinToString(" · ").ifEmpty { m.group }, 12)
            }
        }
    }
}
