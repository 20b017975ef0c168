/*
 * The Search screen: a query field and kind chips (live, films, series) kept in prefs.searchKinds.
 * Search.run runs off the UI thread a moment after the last keystroke. It shows the counts per
 * kind and the hits: a channel plays the channel hits from it, a film plays and a series opens.
 */
package com.seltator.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltator.player.data.Channel
import com.seltator.player.data.Search
import com.seltator.player.data.VodItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds the query and the chosen kinds, reruns the search when either one or the catalog changes,
 * and lists the hits.
 */
@Composable
fun SearchScreen() {
    val prefs = App.prefs
    var q by remember { mutableStateOf("") }
    // Nothing stored means every kind.
    var kinds by remember {
        // Stored names that match no Search.Kind are ignored. Unticking every chip stores an empty
        // set, which the next opening reads as all kinds.
        mutableStateOf(Search.Kind.values().filter { it.name in prefs.searchKinds }.toSet().ifEmpty { Search.Kind.values().toSet() })
    }
    // Each change of q, kinds or App.catalog cancels the running producer, so the 250ms delay acts
    // as a debounce: typing "abc" quickly runs one search, for "abc". The previous result stays on
    // screen until the new one lands.
    val res by produceState<Search.Result?>(null, q, kinds, App.catalog) {
        delay(250)
        // Dispatchers.Default keeps the catalog scan off the UI thread.
        value = withContext(Dispatchers.Default) { Search.run(q, kinds) }
    }
    // The channel hits, in hit order, form the queue that a tapped channel plays from.
    val channels = remember(res) { res?.hits.orEmpty().mapNotNull { it.item as? Channel } }

    Column(Modifier.fillMaxSize().padding(28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill("Geri", onClick = BackAction)
            Spacer(Modifier.width(14.dp))
            Field("Kanal, film ya da dizi ara", q, Modifier.weight(1f)) { q = it }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Kind.valueOf needs the screen's Kind to have an entry for each Search.Kind name, or
            // it throws.
            Search.Kind.values().forEach { k ->
                Pill(Kind.valueOf(k.name).label, selected = k in kinds) {
                    kinds = if (k in kinds) kinds - k else kinds + k
                    // Saved at once, so the choice is still there the next time the screen opens.
                    prefs.searchKinds = kinds.map { it.name }.toSet()
                }
            }
            val c = res?.counts.orEmpty()
            // Counts show only for a non-blank query, and a kind missing from counts shows 0.
            if (q.isNotBlank()) Dim("${c[Search.Kind.LIVE] ?: 0} kanal · ${c[Search.Kind.MOVIE] ?: 0} film · ${c[Search.Kind.SERIES] ?: 0} dizi", 14)
        }
        Spacer(Modifier.height(14.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The rows have no keys, so they are tracked by position.
            itemsIndexed(res?.hits.orEmpty()) { _, h ->
                val item = h.item
                // indexOf finds the tapped channel in channels. Hits [film, chA, chB] give
                // channels [chA, chB], so tapping chB plays from index 1.
                val open: () -> Unit = if (item is Channel) ({ playChannels(channels, channels.indexOf(item)) })
                else BrowseOpenItem(item as VodItem)
                Glass(Modifier.fillMaxWidth(), radius = 10, onClick = open) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Any hit that is not a Channel is cast to VodItem, so a hit of another
                        // type would throw here.
                        NetImage(if (item is Channel) item.logo else (item as VodItem).poster, Modifier.size(44.dp), h.name)
                        Column(Modifier.padding(horizontal = 12.dp)) {
                            Title(h.name, 16)
                            Dim(Kind.valueOf(h.kind.name).label + " · " + if (item is Channel) item.group else (item as VodItem).group, 13)
                        }
                    }
                }
            }
        }
    }
}
