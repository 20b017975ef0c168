/*
 * Drives the loaded Xtream catalogue through the desktop actions and checks screens, the play
 * queue, favourites, the short EPG, search folding and ranking, the adult code and the window
 * keys. setUp loads the Xtream source from the Stubs provider only when Repo does not already hold
 * it, so the tests share one catalogue. Each test sets its own screen stack with App.reset or
 * App.go. The expected names, counts and titles come from the provider's JSON, so editing that
 * data means editing these assertions. The adult test changes the provider data for one load and
 * reloads the normal data afterwards.
 */
package com.seltator.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.seltator.Stubs
import com.seltator.player.data.Adult
import com.seltator.player.data.Channel
import com.seltator.player.data.Repo
import com.seltator.player.data.Search
import com.seltator.player.data.Search.Kind.LIVE
import com.seltator.player.data.Search.Kind.MOVIE
import com.seltator.player.data.Search.Kind.SERIES
import com.seltator.player.data.VodItem
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import kotlin.test.*

/** Jobs 6, 7, 8, 10: browse, series, search, adult filter (and the window keys). */
class CatalogTest {
    // All three search kinds, for Search.run calls that should return live, movie and series hits
    // together.
    private val all = setOf(LIVE, MOVIE, SERIES)

    @Before fun setUp() {
        Stubs.up()
        // Relocks adult content before each test, because the adult test unlocks it and an unlock
        // left over would add the hidden category to Repo.live and to search.
        Adult.set(false)
        // The load is skipped when Repo already holds this source. Stubs.load joins App.load, so
        // the catalogue is complete before any assertion runs.
        if (!Repo.isLoadedFor(Stubs.xtream)) Stubs.load(Stubs.xtream)
        // A failed load leaves App.error set, so a provider problem fails here rather than later
        // as confusing assertions.
        assertNull(App.error)
    }

    @Test fun browseOpensPlaysAndMarksFavourites() {  // job 6
        App.reset(Screen.Home)
        // Opens the movie Browse screen, which the BackAction calls below return to.
        HomeOpenMovie()
        val film = Repo.movies.getValue("Yabancı Filmler").first()
        BrowseOpenItem(film)()
        assertEquals(Screen.Player, App.screen)
        assertEquals(film.url, Repo.queue.single().url)
        BackAction()
        // A series opens its detail screen instead of playing, and back returns to the movie
        // Browse screen.
        val series = Repo.allSeries.first()
        BrowseOpenItem(series)()
        assertEquals(Screen.Series(series), App.screen)
        BackAction()
        assertEquals(Screen.Browse(Kind.MOVIE), App.screen)

        val tick = mutableStateOf(0)
        // Prefs persist between runs, so the film is first made a non-favourite. Each toggle bumps
        // tick, so two toggles leave it at 2.
        if (App.prefs.isFav(film.key)) App.prefs.toggleFav(film.key)
        BrowseFavToggle(App.prefs, film, tick)()
        assertTrue(App.prefs.isFav(film.key))
        BrowseFavToggle(App.prefs, film, tick)()
        assertFalse(App.prefs.isFav(film.key))
        assertEquals(2, tick.value)

        // live list: the programme now on from the Xtream short EPG
        val ch = Repo.live.getValue("Haber").first()
        // The Xtream load gives this channel no XMLTV programmes, so the current programme has to
        // come from the short EPG.
        assertNull(Repo.xmltvPrograms(ch))
        assertTrue(Repo.canShortEpg(ch))
        val epg = runBlocking { Repo.shortEpg(ch) }
        // The provider serves four entries for the channel. shortEpg returns them sorted by start
        // and caches them for cachedShortEpg.
        assertEquals(4, epg.size)
        assertEquals(epg.sortedBy { it.start }, epg)
        val now = assertNotNull(Repo.nowPlaying(epg))
        // Which entry is on depends on the wall clock, so any of the four titles is accepted.
        assertTrue(now.title in listOf("Gündem", "Ekonomi Saati", "Spor Haberleri", "Hava Durumu"), now.title)
        assertEquals(epg, Repo.cachedShortEpg(ch))
        assertNull(Repo.nowPlaying(epg, epg.last().end))  // end is exclusive
    }

    // Reads the detail straight from Repo.xtream, so it depends on the Xtream load in setUp.
    // Episodes come back ordered by season, then by number.
    @Test fun seriesDetailSeasonsAndEpisodes() {  // job 7
        val s = Repo.allSeries.first { it.name == "Kuruluş" }
        val d = Repo.xtream!!.seriesDetail(s.seriesId!!)
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), d.episodes.map { it.season to it.number })
        // Episode URLs are built as server/series/user/pass/id.mp4.
        assertEquals("${Stubs.PROVIDER}/series/demo/demo/1101.mp4", d.episodes[0].url)
        assertEquals("e1202", d.episodes.last().key)
        assertEquals(Triple("2019", "7.2", "Mehmet Kaya"), Triple(d.year, d.rating, d.director))
    }

    @Test fun searchFindsAndOpensHits() {  // job 8
        val r = Search.run("trt", all)!!
        assertEquals("TRT 1", r.hits.single().name)
        val film = Search.run("DAG yolu", all)!!.hits.single()  // folded: ğ = g, any case
        assertEquals(MOVIE, film.kind)
        // A film hit plays just as it does from Browse; m1 is that film's key in the provider
        // data.
        BrowseOpenItem(film.item as VodItem)()
        assertEquals("m1", Repo.queue.single().key)
        val series = Search.run("kurulus", all)!!.hits.single()
        BrowseOpenItem(series.item as VodItem)()
        assertEquals(Screen.Series(series.item as VodItem), App.screen)
        val channels = Search.run("haber", setOf(LIVE))!!.hits.map { it.item as Channel }
        // playChannels queues every live hit and starts at index 1, so the second channel is
        // current.
        playChannels(channels, 1)
        assertEquals(channels[1].key, Repo.queue[Repo.queueIndex].key)
        // Limiting the kinds to MOVIE and SERIES drops the live matches, which leaves nothing.
        assertTrue(Search.run("haber", setOf(MOVIE, SERIES))!!.hits.isEmpty())
    }

    @Test fun searchTermRules() {  // job 8
        // fold lowercases, turns the hyphen into a space and pads both ends with one space.
        assertEquals(" kanal d hd ", Search.fold("Kanal D-HD"))
        // Turkish letters fold to ASCII: I→i, Ş→s, Ç→c, ğ→g.
        assertEquals(" isik cigdem ", Search.fold("IŞIK Çiğdem"))
        // every term must match, '!' excludes, '|' gives alternatives
        assertEquals(listOf("Anadolu Haber"), Search.run("haber !şehir", all)!!.hits.map { it.name })
        assertEquals(setOf("TRT 1", "Çizgi Çocuk"), Search.run("trt|cizgi", all)!!.hits.map { it.name }.toSet())
        // A query made only of an exclusion yields no hits rather than everything.
        assertTrue(Search.run("!haber", all)!!.hits.isEmpty())
        // a name starting with the term ranks first; kinds in LIVE, MOVIE, SERIES order, limit per kind
        assertEquals(listOf("Anadolu Haber", "Şehir Haber"), Search.run("anadolu|haber", setOf(LIVE))!!.hits.map { it.name })
        // With limit 1 each kind keeps one hit, but counts still report every match per kind.
        val r = Search.run("a", all, limit = 1)!!
        assertEquals(listOf(LIVE, MOVIE, SERIES), r.hits.map { it.kind })
        assertTrue(r.counts.getValue(LIVE) > 1)
    }

    // Sends one KeyDown with the given character code through Keys.handle and returns whether the
    // key was consumed.
    @OptIn(InternalComposeUiApi::class)
    private fun key(k: Key, c: Char = '\u0000') = Keys.handle(KeyEvent(k, KeyEventType.KeyDown, c.code))

    @Test fun adultCodeOnHomeTogglesHiddenContent() {  // job 10
        // a category with a plain name, hidden only by the server's adult flag
        Stubs.provider({ it.getJSONArray("live_categories").getJSONObject(2).put("name", "Gece") }) { Stubs.load(Stubs.xtream) }
        // The finally relocks and reloads the unchanged data, since the renamed category would
        // otherwise stay in Repo for the next tests.
        try { homeCode() } finally { Adult.set(false); Stubs.load(Stubs.xtream) }
    }

    private fun homeCode() {
        // Closes the adult code dialog, so the digits reach Home's own code handling.
        setAdultAsk(false)
        // Locked, only two live categories show and search cannot find the renamed category's
        // channel.
        assertEquals(listOf("Ulusal", "Haber"), Repo.live.keys.toList())
        assertTrue(Search.run("gece", all)!!.hits.isEmpty())
        val before = App.catalog
        // The first two digits are not consumed; only the 7 that completes 987 is. The unlock also
        // bumps App.catalog by one.
        assertEquals(listOf(false, false, true), listOf(key(Key.Nine, '9'), key(Key.Eight, '8'), key(Key.Seven, '7')))
        assertTrue(Adult.unlocked)
        assertEquals(before + 1, App.catalog)
        assertEquals("Yetişkin içerik açıldı", App.toast)
        // Unlocked, the third category and its channel appear.
        assertEquals(listOf("Ulusal", "Haber", "Gece"), Repo.live.keys.toList())
        assertEquals("Gece Kanalı", Search.run("gece", all)!!.hits.single().name)

        // the digits go to the open code dialog, and off Home they are ignored
        HomeSetAdultAsk()
        "987".forEach { key(Key.Zero, it) }
        setAdultAsk(false)
        App.go(Screen.Browse(Kind.LIVE))
        "987".forEach { key(Key.Zero, it) }
        // Neither the dialog nor the Browse screen toggled anything, so the unlock from above
        // still holds.
        assertTrue(Adult.unlocked)
        App.back()
        "1987".forEach { key(Key.Zero, it) }
        assertFalse(Adult.unlocked)
        // Locked again, the channel count is back to the normal five.
        assertEquals(5, Repo.allChannels.size)
    }

    @Test fun windowKeys() {  // Esc / Backspace / F11
        App.reset(Screen.Home)
        App.go(Screen.Search)
        App.fullscreen = true
        assertTrue(key(Key.Escape))
        assertEquals(false to Screen.Search, App.fullscreen to App.screen)  // first Esc leaves fullscreen
        assertFalse(key(Key.Backspace))  // Backspace edits text outside the player
        // The second Esc, with fullscreen already off, pops Search back to Home.
        assertTrue(key(Key.Escape))
        assertEquals(Screen.Home, App.screen)
        // F11 turns fullscreen on, and it is reset afterwards so later tests do not start in
        // fullscreen.
        assertTrue(key(Key.F11))
        assertTrue(App.fullscreen)
        App.fullscreen = false
    }
}
