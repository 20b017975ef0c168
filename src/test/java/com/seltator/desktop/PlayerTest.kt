/*
 * Exercises playback through Vlc: the provider's sample film, the progress and watched rules in
 * prefs, queue navigation, the audio track choice, seeking and dispose. It also covers the Compose
 * PlayerScreen moving past a failing channel and autoplay driven by the seltator.autoplay system
 * property. The player is created lazily once per JVM. If Vlc.init fails, player is null and the
 * assertNotNull message carries Vlc.problem.
 */
package com.seltator.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.seltator.Stubs
import com.seltator.player.data.Playable
import com.seltator.player.data.Repo
import java.io.File
import org.junit.Test
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import kotlin.test.*

/** Job 9: the player through Vlc (libvlc), its queue and progress rules. */
class PlayerTest {
    companion object {
        /** Vlc.init once per JVM, as Main does; no skipping when it fails. */
        private val player by lazy { Vlc.init(); Vlc.player }
    }

    private val prefs get() = App.prefs
    // The provider's five-minute sample, used for every non-live entry in these tests.
    private val url = "${Stubs.PROVIDER}/movie/demo/demo/1.mp4"

    @Test fun playsTheSampleAndSavesProgress() {
        Stubs.up()
        val p = assertNotNull(player, Vlc.problem)
        val film = Playable("pt-m1", "Dağ Yolu", url, live = false)
        val ep = Playable("pt-e1102", "Kuruluş · S1 E2 Kuruluş S01 E02", url, false, series = "pt-s1", season = 1, episode = 2)
        val live = Playable("x1", "TRT 1", "${Stubs.PROVIDER}/live/demo/demo/1.ts", live = true)
        listOf(film.key, ep.key).forEach { prefs.savePosition(it, 1000) }  // clears the watched marks
        // Empties the continue list, so continueKeys below holds only what this test saves.
        prefs.clearContinue()

        p.media().play(url)
        // Waits until libvlc reports both a position and a length, since saveProgress stores that
        // length as the duration.
        Stubs.waitFor(20_000, "playback") { p.status().time() > 0 && p.status().length() > 0 }
        // Accepts 300 s ± 5 s as the sample's length.
        assertTrue(p.status().length() in 295_000..305_000)
        Stubs.waitFor(10_000, "a video frame") { Vlc.frame != null }

        // early in the 5-minute sample: a resume point with the duration
        saveProgress(film, p, prefs)
        assertTrue(prefs.position(film.key) > 0)
        assertEquals(p.status().length(), prefs.duration(film.key))
        assertFalse(prefs.isWatched(film.key))
        saveProgress(ep, p, prefs)
        assertEquals(listOf("pt-s1", "pt-m1"), prefs.continueKeys())  // series under the series key
        assertEquals("pt-e1102" to "S1 E2 Kuruluş S01 E02", prefs.seriesLast("pt-s1"))
        // Saving a live entry adds nothing to the continue list and does not mark it watched.
        saveProgress(live, p, prefs)
        assertEquals(listOf("pt-s1", "pt-m1"), prefs.continueKeys())
        assertFalse(prefs.isWatched(live.key))

        // within the last two minutes: watched, resume point dropped
        p.controls().setTime(p.status().length() - 60_000)
        // A 10 s margin allows for the seek landing near the target rather than exactly on it.
        Stubs.waitFor(10_000, "seek near the end") { p.status().time() > p.status().length() - 70_000 }
        saveProgress(film, p, prefs)
        assertTrue(prefs.isWatched(film.key))
        assertEquals(0, prefs.position(film.key))

        // next / previous stay inside the queue and save the entry being left
        val queue = listOf(film, ep, film.copy(key = "pt-m3"))
        play(queue, 0)
        play(listOf(live), 1)  // out of range: ignored
        assertEquals(queue, Repo.queue)
        assertEquals(Screen.Player, App.screen)
        // Resets the film's progress, so the isWatched checks show what Previous and Next save.
        prefs.savePosition(film.key, 1000)
        val index = mutableStateOf(Repo.queueIndex)
        PlayerPrevious(index, film, p, prefs)()
        assertEquals(0, index.value)
        assertFalse(prefs.isWatched(film.key))
        // Next moves both the local index and Repo.queueIndex to 1 and saves the film it leaves,
        // which now counts as watched.
        PlayerNext(index, film, p, prefs)()
        assertEquals(1 to 1, index.value to Repo.queueIndex)
        assertTrue(prefs.isWatched(film.key))
        index.value = 2
        // At the last index Next does nothing, so the index stays at 2.
        PlayerNext(index, queue[2], p, prefs)()
        assertEquals(2, index.value)

        // tracks panel: the chosen audio track is applied and remembered for the whole series
        val eng = p.audio().trackDescriptions().filter { it.id() >= 0 }.first { "English" in it.description() }
        VlcTracksEngine.applyAudio(p, ep.id, eng.id()) {}
        // The decoded description is stored under the series key pt-s1, not the episode key.
        VlcTracksEngine.persistAudio(ep.id, decodeMediaText(eng.description(), ""))
        Stubs.waitFor(5_000, "audio track") { p.audio().track() == eng.id() }
        assertEquals(eng.description(), prefs.trackChoice("a", "pt-s1"))

        val time = mutableStateOf(0L)
        val controls = mutableStateOf(false)
        // Seeking to 15 000 ms sets time and shows the controls; the player then reaches at least
        // 14 s.
        PlayerSeek(p, time, controls, mutableStateOf(0L))(15_000f)
        assertEquals(15_000L to true, time.value to controls.value)
        Stubs.waitFor(5_000, "seek") { p.status().time() >= 14_000 }

        App.fullscreen = true
        val l = object : MediaPlayerEventAdapter() {}
        p.events().addMediaPlayerEventListener(l)
        // Disposing the player effect leaves fullscreen and stops playback.
        PlayerDisposeEffect(p, l, App.ctx, live, prefs).dispose()
        assertFalse(App.fullscreen)
        Stubs.waitFor(5_000, "stop") { !p.status().isPlaying }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test fun screenResumesTheNextEntryAfterAReloadAndSavesItOnLeaving() {
        Stubs.up()
        val p = assertNotNull(player, Vlc.problem)
        // Stream 999 is the entry expected to fail to open.
        val gone = Playable("pt-x9", "pt-yok", "${Stubs.PROVIDER}/live/demo/demo/999.ts", live = true)
        val film = Playable("pt-m2", "Dağ Yolu", url, live = false)
        // 60 000 of 300 000 ms is the point the film should resume from.
        prefs.savePosition(film.key, 60_000, 300_000)
        val log = File(App.ctx.dataDir, "oynatici.log")
        // Counts player log lines ending in · pt-yok, one per open of the failing channel. The log
        // persists, so the count is taken relative to before.
        fun opens() = log.takeIf { it.exists() }?.readLines()?.count { it.endsWith("· pt-yok") } ?: 0
        val before = opens()
        Repo.queue = listOf(gone, film)
        Repo.queueIndex = 0
        val scene = ImageComposeScene(640, 360) { PlayerScreen() }
        // Each poll renders a frame, so the screen's effects and recompositions run while waiting.
        fun frames(what: String, cond: () -> Boolean) = Stubs.waitFor(20_000, what) { scene.render(); cond() }
        try {
            // the channel fails and is reloaded once; → then moves on to the film, which resumes
            frames("a reload") { opens() >= before + 2 }
            // Keys.player is the handler PlayerScreen registers, and Right moves to the next queue
            // entry.
            Keys.player!!(KeyEvent(Key.DirectionRight, KeyEventType.KeyDown))
            frames("the film") { Repo.queueIndex == 1 && p.status().isPlaying && p.status().time() > 0 }
            // Resuming from 60 s, allowing 1 s of slack.
            assertTrue(p.status().time() >= 59_000, "started at ${p.status().time()}")
            p.controls().setTime(120_000)
            frames("the seek") { p.status().time() >= 120_000 }
        } finally {
            scene.close()
            // Clears the handler, so later key tests do not reach a disposed screen.
            Keys.player = null
        }
        assertTrue(prefs.position(film.key) >= 120_000)  // leaving saves the entry being left
    }

    @Test fun autoplayAfterLoading() {
        Stubs.up()
        try {
            // live:2 makes the load queue every live channel and start at index 2.
            System.setProperty("seltator.autoplay", "live:2")
            Stubs.load(Stubs.xtream)
            assertEquals(Screen.Player, App.screen)
            assertEquals(Repo.allChannels.map { it.key }, Repo.queue.map { it.key })
            assertEquals(2, Repo.queueIndex)
            assertTrue(Repo.queue.all { it.live })
            // movie:1 queues only the second film.
            System.setProperty("seltator.autoplay", "movie:1")
            Stubs.load(Stubs.xtream)
            assertEquals(listOf(Repo.allMovies[1].playable()), Repo.queue)
            // An index beyond the films starts nothing, so the load ends on Home.
            System.setProperty("seltator.autoplay", "movie:99")
            Stubs.load(Stubs.xtream)
            assertEquals(Screen.Home, App.screen)
        } finally {
            // Cleared so that loads in other tests do not autoplay.
            System.clearProperty("seltator.autoplay")
        }
    }
}
