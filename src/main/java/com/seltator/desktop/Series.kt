/*
 * The Series screen: XtreamApi.seriesDetail through Repo.xtream, fetched off the UI thread, with
 * the cover, plot and facts, a pill per season and the season's episodes. An episode plays the
 * season as one queue whose Playables carry the series key, season and episode, titled
 * "Series · S1 E2 title" so the player's saveProgress keeps "S1 E2 title" as the label Home shows.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltator.player.data.Playable
import com.seltator.player.data.Repo
import com.seltator.player.data.SeriesDetail
import com.seltator.player.data.VodItem
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the detail on IO, keyed by the item, then shows a spinner, an error or the episodes.
 */
@Composable
fun SeriesScreen(item: VodItem) {
    // Keyed on item.key, so the fetch runs once per series while the screen stays. A null value
    // means it is still loading.
    val detail by produceState<Result<SeriesDetail>?>(null, item.key) {
        value = withContext(Dispatchers.IO) {
            // runCatching turns the two missing-data cases below, and any fetch error, into a
            // failed Result whose message appears in the error text.
            runCatching {
                // A null Repo.xtream fails with this message before any request is made.
                val api = Repo.xtream ?: throw IOException("Bu liste dizi ayrıntısı vermiyor")
                api.seriesDetail(item.seriesId ?: throw IOException("Dizi numarası yok"))
            }
        }
    }
    Row(Modifier.fillMaxSize().padding(28.dp)) {
        Column(Modifier.width(260.dp)) {
            Pill("Geri", onClick = BackAction)
            Spacer(Modifier.height(16.dp))
            // The list poster shows while loading or after a failure. Once loaded, the detail
            // cover is used if it has one.
            NetImage(detail?.getOrNull()?.cover ?: item.poster, Modifier.width(240.dp).height(360.dp), item.name)
        }
        Spacer(Modifier.width(28.dp))
        Column(Modifier.weight(1f)) {
            Title(item.name, 30)
            val d = detail
            when {
                d == null -> CircularProgressIndicator(Modifier.padding(24.dp), color = C.accent)
                // A failure without a message shows just the prefix.
                d.isFailure -> Text("Dizi yüklenemedi: ${d.exceptionOrNull()?.message ?: ""}", color = C.err, fontSize = 16.sp)
                else -> Episodes(item, d.getOrThrow())
            }
        }
    }
}

@Composable
private fun Episodes(item: VodItem, d: SeriesDetail) {
    val prefs = App.prefs
    // groupBy keeps first-appearance order, so the pills follow the episode list, not the season
    // numbers. Episodes of season 2 listed before season 1 give "Sezon 2" then "Sezon 1".
    val seasons = remember(d) { d.episodes.groupBy { it.season } }
    // Opens on the season of the last watched episode, else the first one.
    val last = remember(d) { prefs.seriesLast(item.key)?.first }
    // last is an episode key. If it is not in this detail, the first season is used. With no
    // episodes, season is 0, and the early return below stops before any pills are drawn.
    var season by remember(d) { mutableStateOf(d.episodes.firstOrNull { it.key == last }?.season ?: seasons.keys.firstOrNull() ?: 0) }
    // Empty facts are dropped before joining: year "2020", an empty genre and rating "8.1" give
    // "2020 · ★ 8.1".
    Dim(listOf(d.year, d.genre, d.rating.takeIf { it.isNotEmpty() }?.let { "★ $it" } ?: "").filter { it.isNotEmpty() }.joinToString(" · "), 14)
    if (d.plot.isNotEmpty()) Text(d.plot, color = C.dim, fontSize = 14.sp, maxLines = 4, modifier = Modifier.padding(vertical = 10.dp))
    if (d.cast.isNotEmpty()) Dim("Oyuncular: ${d.cast}", 13)
    if (d.director.isNotEmpty()) Dim("Yönetmen: ${d.director}", 13)
    Spacer(Modifier.height(14.dp))
    // Returns early, so neither pills nor an episode list are drawn.
    if (seasons.isEmpty()) { Dim("Bölüm yok", 15); return }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        seasons.keys.forEach { s -> Pill("Sezon $s", selected = s == season) { season = s } }
    }
    Spacer(Modifier.height(12.dp))
    val eps = seasons[season].orEmpty()
    // Rebuilt only when the season's episodes change. Each Playable carries item.key, the season
    // and the number, with a title like "Name · S1 E2 Pilot".
    val queue = remember(eps) {
        eps.map { Playable(it.key, "${item.name} · S${it.season} E${it.number} ${it.title}", it.url, false, item.key, it.season, it.number) }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(eps, key = { _, e -> e.key }) { i, e ->
            Glass(Modifier.fillMaxWidth(), selected = e.key == last, radius = 10, onClick = { play(queue, i) }) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Title("${e.number}. ${e.title}", 16)
                        // Read at composition. A watched mark wins over a stored position, and a
                        // position of 0 or less shows the season and episode code instead.
                        val pos = prefs.position(e.key)
                        Dim(when {
                            prefs.isWatched(e.key) -> "İzlendi"
                            pos > 0 -> "Kaldığın yer ${fmtTime(pos)}"
                            else -> "S${e.season} E${e.number}"
                        }, 13)
                    }
                }
            }
        }
    }
}
