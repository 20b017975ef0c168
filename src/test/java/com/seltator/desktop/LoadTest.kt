/*
 * Checks the start path from the Start screen, licence locking, loading Xtream and M3U sources,
 * backup servers and the Home actions against the Stubs provider and device servers. Stubs.assign
 * rewrites the device server's reply for this device, and startApp reruns StartAppAction and polls
 * the screen. Changing that reply therefore steers where start ends up. prefs.config and remoteRev
 * persist across tests, so each test that depends on them sets them first instead of assuming an
 * empty store.
 */
package com.seltator.desktop

import com.seltator.Stubs
import com.seltator.player.data.Adult
import com.seltator.player.data.License
import com.seltator.player.data.M3uXtream
import com.seltator.player.data.Mirrors
import com.seltator.player.data.Remote
import com.seltator.player.data.Repo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import kotlin.test.*

/** Jobs 1, 3, 4, 5: start, locked, loading, home. */
class LoadTest {
    private val prefs get() = App.prefs

    // Relocks adult content, so the channel counts asserted here match the locked catalogue.
    @Before fun setUp() { Stubs.up(); Adult.set(false) }

    /** Retries StartAppAction from the Start screen and waits for [target]. */
    private fun startApp(target: Screen) {
        // Resetting to Start first means the wait cannot pass because of a screen left over from
        // an earlier test.
        App.reset(Screen.Start)
        StartAppAction()
        // On timeout the message shows the screen read on the UI thread and App.error, which tells
        // you where the start path stopped.
        Stubs.waitFor(30_000, "screen $target (now ${Stubs.screen()}, error ${App.error})") { Stubs.screen() == target }
    }

    @Test fun startGoesToSetupThenLoadsAssignedListToHome() {  // job 1
        // With no saved source, revision 0 and a reply with no playlists, start has nothing to
        // load and ends on Setup.
        prefs.config = null
        prefs.remoteRev = 0
        Stubs.assign(0)
        startApp(Screen.Setup)
        // Revision 1 with one playlist: start stores that playlist's config in prefs and loads it
        // through to Home.
        Stubs.assign(1, Stubs.list("p1", "Demo Xtream", Stubs.xtream))
        startApp(Screen.Home)
        assertEquals(Stubs.xtream, prefs.config)
        assertTrue(Repo.isLoadedFor(Stubs.xtream))
        assertEquals("Demo Xtream", Remote.activeName(prefs))
        assertEquals(5, Repo.allChannels.size)
    }

    @Test fun expiredLicenceLocksUntilRenewed() {  // job 3
        prefs.config = Stubs.xtream
        prefs.remoteRev = 0
        val lists = Stubs.list("p1", "Demo Xtream", Stubs.xtream)
        // An expiry ten days ago with three grace days is past grace, so start ends on Locked. The
        // contact text comes from the reply.
        Stubs.assign(1, lists, lic = JSONObject("""{"exp_days": -10, "grace_days": 3, "contact": "Destek 0555"}"""))
        try {
            startApp(Screen.Locked)
            assertTrue(License.locked(App.ctx))
            assertEquals("Destek 0555", License.status(App.ctx).contact)
            // a reply without a licence keeps the stored one
            Stubs.assign(1, lists, lic = null)
            startApp(Screen.Locked)
        } finally {
            // The finally assigns a licence with exp null and restarts to Home, so later tests are
            // not left locked; that licence reads as FREE.
            Stubs.assign(1, lists)
            startApp(Screen.Home)
        }
        assertEquals(License.State.FREE, License.status(App.ctx).state)
    }

    @Test fun loadsXtreamAndM3uSources() {  // job 4
        val before = App.catalog
        Stubs.load(Stubs.xtream)
        assertNull(App.error)
        assertEquals(Screen.Home, App.screen)
        // Each successful load bumps App.catalog by one.
        assertEquals(before + 1, App.catalog)
        assertNotNull(Repo.xtream)
        assertEquals(listOf("Ulusal", "Haber"), Repo.live.keys.toList())
        assertEquals(listOf("Yerli Filmler", "Yabancı Filmler"), Repo.movies.keys.toList())
        assertEquals(listOf("Kuruluş", "Gönül Bahçesi"), Repo.allSeries.map { it.name })  // latest modified first
        val ch = Repo.channel("x1")!!
        assertEquals("${Stubs.PROVIDER}/live/demo/demo/1.ts", ch.url)
        assertEquals("trt1.tr" to 1, ch.epgId to ch.streamId)
        val m = Repo.allMovies.first { it.key == "m1" }
        assertEquals("${Stubs.PROVIDER}/movie/demo/demo/1.mp4", m.url)
        assertEquals(Triple(8.1f, 2016, 900101), Triple(m.rating, m.year, m.tmdb))

        // M3U link with credentials: loaded through Xtream, guide from the EPG link
        Stubs.load(Stubs.m3u)
        assertNull(App.error)
        assertNotNull(Repo.xtream)
        // The XMLTV guide from epgUrl gives x1 a programme that is on now.
        assertNotNull(Repo.nowPlaying(Repo.xmltvPrograms(Repo.channel("x1")!!)))

        // Xtream login refused (expired account): the playlist text is parsed, guide from url-tvg
        Stubs.provider({ it.put("days_left", -1) }) {
            // days_left -1 makes the provider refuse the login for this one load; Stubs.provider
            // restores the data when the block ends.
            Stubs.load(Stubs.m3u.copy(epgUrl = ""))
        }
        assertNull(App.error)
        assertNull(Repo.xtream)
        // After the refused login, no Xtream mapping is cached for the playlist URL.
        assertNull(M3uXtream.cached(App.ctx, Stubs.m3u.m3uUrl))
        assertEquals(listOf("Ulusal", "Haber"), Repo.live.keys.toList())
        assertEquals(5 to 4, Repo.allChannels.size to Repo.allMovies.size)
        assertEquals(listOf(5, 4), Repo.series.values.map { it.size })
        val trt = Repo.allChannels.first { it.name == "TRT 1" }
        // Channels parsed from the playlist text are keyed as u: plus their stream URL, not with
        // an Xtream key like x1.
        assertEquals("u:${Stubs.PROVIDER}/live/demo/demo/1.ts", trt.key)
        assertNotNull(Repo.nowPlaying(Repo.xmltvPrograms(trt)))
    }

    @Test fun backupServersInOrderAndLoadErrors() {  // job 4
        // Clears the remembered mirrors, so the first load starts from the unreachable primary
        // server.
        App.ctx.getSharedPreferences("mirrors", 0).edit().clear().commit()
        // Nothing listens on loopback port 1, so every request to it fails.
        val dead = "http://127.0.0.1:1"
        val cfg = Stubs.xtream.copy(server = dead, backups = listOf(Stubs.PROVIDER))
        val said = mutableListOf<String>()
        runBlocking { Repo.load(App.ctx, cfg) { said += it } }
        // (2/2) is the second of two servers, the primary plus one backup.
        assertTrue("Yedek sunucu deneniyor… (2/2)" in said, "$said")
        assertEquals(Stubs.PROVIDER, Mirrors.active)
        // rewrite keeps the path of a dead-server URL and swaps in the active mirror.
        assertEquals("${Stubs.PROVIDER}/live/demo/demo/1.ts", Mirrors.rewrite("$dead/live/demo/demo/1.ts"))
        // the working mirror is remembered and tried first next time
        said.clear()
        runBlocking { Repo.load(App.ctx, cfg) { said += it } }
        assertTrue(said.none { it.startsWith("Yedek") }, "$said")

        // wrong password: the error is shown, backups are not tried
        Stubs.load(Stubs.xtream.copy(pass = "wrong", backups = listOf(dead)))
        assertEquals("Kullanıcı adı veya şifre hatalı", App.error)
        assertEquals(Screen.Start, App.screen)
    }

    @Test fun homeActions() {  // job 5
        prefs.config = Stubs.xtream
        Stubs.load(Stubs.xtream)
        val before = App.catalog
        // The reload runs in the background from prefs.config, so the test waits for catalog to
        // rise and Home to return.
        HomeReloadSource()
        Stubs.waitFor(what = "reload") { App.catalog == before + 1 && Stubs.screen() == Screen.Home }
        assertTrue(Repo.isLoadedFor(Stubs.xtream))

        val film = Repo.allMovies.first { it.key == "m2" }
        HomePlayItem(film)()
        assertEquals(Screen.Player, App.screen)
        // A film plays alone, in its playable() form, as a non-live entry.
        assertEquals(listOf(film.playable()), Repo.queue)
        assertFalse(Repo.queue[0].live)

        App.reset(Screen.Home)
        val recent = listOf(Repo.channel("x4")!!, Repo.channel("x2")!!)
        // The whole list is queued and playback starts at index 1.
        HomePlayChannel(recent, 1)()
        assertEquals(Screen.Player, App.screen)
        assertEquals(listOf("x4", "x2"), Repo.queue.map { it.key })
        assertEquals(1, Repo.queueIndex)
        assertTrue(Repo.queue.all { it.live })

        App.reset(Screen.Home)
        val series = Repo.allSeries.first()
        HomeOpenSeriesItem(series)()
        assertEquals(Screen.Series(series), App.screen)
        BackAction(); BackAction()
        assertEquals(Screen.Home, App.screen)

        // without a saved source, reload does nothing
        prefs.config = null
        // The Xtream catalogue loaded above stays loaded.
        HomeReloadSource()
        assertTrue(Repo.isLoadedFor(Stubs.xtream))
    }
}
