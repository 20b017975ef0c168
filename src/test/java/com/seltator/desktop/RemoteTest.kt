/*
 * Drives the remote-device features against the local stub server that Stubs.up prepares before
 * each test. The features are syncing the lists and revision assigned to this device, picking a
 * list, taking and acknowledging server commands, reporting errors and now-playing, and searching,
 * downloading and time-shifting online subtitles. Tests that sync first set prefs.remoteRev to 0
 * so the first assignment counts as new. The assertions fix when a sync reports a reload (true)
 * and when it only stores or ignores data (false). Results are read back from App's prefs and the
 * server's device log.
 */
package com.seltator.desktop

import com.seltator.Stubs
import com.seltator.player.data.OnlineSubs
import com.seltator.player.data.Playable
import com.seltator.player.data.Remote
import com.seltator.player.data.Repo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import kotlin.test.*

/** Jobs 2, 11, 12: device sync, remote lists and calls, online subtitles. */
class RemoteTest {
    // Read through App on each access rather than captured once, so every test sees App's current
    // prefs and context.
    private val prefs get() = App.prefs
    private val ctx get() = App.ctx
    // Runs the suspending syncRemote to completion and unwraps its Result, so a failed sync throws
    // inside the test instead of returning false.
    private fun sync() = runBlocking { syncRemote() }.getOrThrow()

    @Before fun setUp() = Stubs.up()

    @Test fun setupPicksUpTheListAssignedOnTheServer() {  // job 2
        // With no config and revision zero, an assignment of revision 0 with no lists must not
        // count as a change, and the name falls back to the no-list label.
        prefs.config = null
        prefs.remoteRev = 0
        Stubs.assign(0)
        assertFalse(sync())
        assertEquals("Liste yok", Remote.activeName(prefs))
        Stubs.assign(1, Stubs.list("p1", "Demo M3U", Stubs.m3u))
        // Revision 1 with one list is new, so sync returns true and that list's config becomes
        // prefs.config.
        assertTrue(sync())
        assertEquals(Stubs.m3u, prefs.config)
        assertEquals("Demo M3U", Remote.activeName(prefs))
        assertFalse(sync())  // same revision: nothing to reload
        // siteLabel is the remote server's host and port, without the scheme.
        assertEquals("127.0.0.1:18092", Remote.siteLabel)
        // a source typed in by hand matches no remote list
        prefs.config = Stubs.xtream
        // activeName compares prefs.config with the remote lists, so the label changes without any
        // sync.
        assertEquals("Listem", Remote.activeName(prefs))
    }

    @Test fun listPickerLoadsTheChosenList() {  // job 11
        prefs.remoteRev = 0
        Stubs.assign(1, Stubs.list("p1", "Demo Xtream", Stubs.xtream), Stubs.list("p2", "Demo M3U", Stubs.m3u))
        // The Boolean result is not needed here because the lists are read back from prefs.
        Remote.sync(ctx)
        val lists = Remote.playlists(prefs)
        assertEquals(listOf("Demo Xtream", "Demo M3U"), lists.map { it.name })
        // select only records the choice; Stubs.load then loads the config, and the checks confirm
        // the Home screen, no error, and Repo holding that source.
        Remote.select(prefs, lists[1])
        Stubs.load(lists[1].config)
        assertNull(App.error)
        assertEquals(Screen.Home, App.screen)
        assertEquals(Stubs.m3u, prefs.config)
        assertEquals("Demo M3U", Remote.activeName(prefs))
        assertTrue(Repo.isLoadedFor(Stubs.m3u))
    }

    @Test fun syncSwitchesOnlyWhenTheActiveSourceChanges() {  // job 11 rules
        val a = Stubs.list("a", "A", Stubs.xtream)
        val b = Stubs.list("b", "B", Stubs.m3u)
        prefs.remoteRev = 0
        prefs.config = null
        Stubs.assign(1, a, b)
        // The first sync of revision 1 makes the first list, a, active.
        assertTrue(Remote.sync(ctx))
        assertEquals("a" to Stubs.xtream, prefs.remoteActive to prefs.config)
        // The user picks b, and revision 2 keeps a as the first list.
        Remote.select(prefs, Remote.playlists(prefs)[1])
        Stubs.assign(2, a, b)
        assertFalse(Remote.sync(ctx))  // same first list: the user's choice is kept
        assertEquals("b" to Stubs.m3u, prefs.remoteActive to prefs.config)
        val backup = "${Stubs.PROVIDER}/get.php?username=demo&password=demo"
        // Revision 3 changes only b's backups and adds an ftp entry; the new backups are stored,
        // but the ftp one is dropped, leaving only the http backup.
        Stubs.assign(3, a, Stubs.list("b", "B", Stubs.m3u.copy(backups = listOf(backup, "ftp://x"))))
        assertFalse(Remote.sync(ctx))  // only the backups changed: stored without a reload
        assertEquals(Stubs.m3u.copy(backups = listOf(backup)), prefs.config)
        // The revision number is still 3, so even a different first list is not looked at.
        Stubs.assign(3, Stubs.list("c", "C", Stubs.xtream), b)
        assertFalse(Remote.sync(ctx))  // same revision: ignored
        Stubs.assign(4, Stubs.list("c", "C", Stubs.xtream), b)
        assertTrue(Remote.sync(ctx))  // a new first list takes over
        assertEquals("c" to Stubs.xtream, prefs.remoteActive to prefs.config)
    }

    @Test fun commandsErrorsAndNowPlayingReachTheServer() {  // job 11
        // A nanosecond stamp makes the command id and error text unique, so matches in the shared
        // device log belong to this run.
        val n = System.nanoTime().toString()
        fun log() = Stubs.deviceLog.readText()
        prefs.remoteRev = 0
        // This assignment carries one pending reload command with the unique id.
        Stubs.assign(1, Stubs.list("p1", "Demo Xtream", Stubs.xtream), cmd = JSONObject().put("id", "c$n").put("type", "reload"))
        Remote.sync(ctx)
        // takeCommand hands the command out once and reports it done to the server, which shows up
        // as done=<id> in the log.
        val cmd = assertNotNull(Remote.takeCommand(ctx))
        assertEquals("c$n" to "reload", cmd.id to cmd.type)
        assertNull(Remote.takeCommand(ctx))
        assertTrue("done=c$n" in log())
        Remote.sync(ctx)
        assertNull(Remote.takeCommand(ctx))  // a done command is not handed out again

        Remote.reportError(ctx, "hata$n")
        // Splitting on the text counts its occurrences: more than one piece means the error was
        // sent at least once.
        val sent = log().split("error=hata$n").size
        assertTrue(sent > 1)
        Remote.reportError(ctx, "hata$n")  // unchanged: not sent again
        assertEquals(sent, log().split("error=hata$n").size)
        Remote.reportError(ctx, null)
        // The now-playing report is polled in the log for up to 10 seconds rather than read at
        // once.
        Remote.setNow(ctx, Remote.NowPlaying("Kanal$n", "live"))
        Stubs.waitFor(10_000, "now-playing report") { "now='Kanal$n' (live)" in log() }
        Remote.setNow(ctx, null)
    }

    @Test fun onlineSubtitlesSearchDownloadAndShift() {  // job 12
        // The Xtream source is loaded only if Repo does not already hold it from an earlier test.
        if (!Repo.isLoadedFor(Stubs.xtream)) Stubs.load(Stubs.xtream)
        // listFiles gives null when the subs folder does not exist yet, hence the safe call.
        File(ctx.filesDir, "subs").listFiles()?.forEach { it.delete() }
        // Year and tmdb id are not in this Playable, yet the target carries 2019 and 900201
        // alongside name Kuruluş, season 1 and episode 1.
        val t = OnlineSubs.target(Playable("e1101", "Kuruluş · S1 E1 x", "u", false, series = "s1", season = 1, episode = 1))
        assertEquals(listOf<Any>("Kuruluş", 2019, 900201, 1, 1), listOf(t.name, t.year, t.tmdb, t.season, t.episode))
        assertEquals(listOf(12L), OnlineSubs.search(ctx, t).map { it.id })
        // From a film title the name keeps only 'Dağ Yolu', dropping the prefix, bracketed year
        // and quality, and year comes out as 0.
        val film = OnlineSubs.target(Playable("zz", "TR: Dağ Yolu (2016) 1080p", "u", false))
        assertEquals("Dağ Yolu" to 0, film.name to film.year)
        val hit = OnlineSubs.search(ctx, film).single()
        assertEquals(11L to "Dag.Yolu.TR", hit.id to hit.release)

        val srt = OnlineSubs.file(ctx, hit.id)
        assertTrue(srt.readText().startsWith("1\n00:00:01,000 --> 00:00:04,000\nYol uzun"))
        // Shifting by +1500 ms moves 00:00:01,000 --> 00:00:04,000 to 00:00:02,500 -->
        // 00:00:05,500.
        val plus = OnlineSubs.shifted(ctx, srt, 1500)
        assertTrue("00:00:02,500 --> 00:00:05,500" in plus.readText())
        // A -2000 ms shift would put the 1 s start below zero, so the start becomes 00:00:00,000
        // while the end moves from 4 s to 2 s.
        val minus = OnlineSubs.shifted(ctx, srt, -2000)
        assertTrue("1\n00:00:00,000 --> 00:00:02,000\n" in minus.readText())  // clamped at zero
        assertFalse(plus.exists())  // only the latest shift of a subtitle is kept
        // A zero shift returns the very same File.
        assertSame(srt, OnlineSubs.shifted(ctx, srt, 0))

        // An empty name and an unknown id 999 both fail with SubsError, carrying the user-facing
        // messages checked here.
        val noName = assertFailsWith<OnlineSubs.SubsError> { OnlineSubs.search(ctx, OnlineSubs.Target("", 0, 0, 0, 0)) }
        assertEquals("Ad (name) gerekli.", noName.message)
        assertEquals("Altyazı bulunamadı.", assertFailsWith<OnlineSubs.SubsError> { OnlineSubs.file(ctx, 999) }.message)
    }
}
