/*
 * Checks the data rules beneath the player screens, using a Context and Prefs built in the test
 * class. The rules cover resume points and watched marks, the continue and recent rows, saved
 * sources with backups, and mirror ordering and rotation. They also cover Xtream credentials found
 * in M3U links, M3U and licence parsing, adult-text matching, account lookup and two player text
 * helpers. Most checks stay on local prefs; adultTextAndAccounts calls Stubs.up first because
 * account refresh goes to the stub server. Each assertion pins one rule to concrete input and
 * output.
 */
package com.seltator.player.data

import android.content.Context
import android.content.JsonPrefs
import com.seltator.Stubs
import com.seltator.desktop.decodeMediaText
import com.seltator.desktop.fmtTime
import com.seltator.player.data.M3uXtream.Creds
import org.json.JSONObject
import org.junit.Test
import kotlin.test.*

/** The rules the jobs rest on: resume/continue, mirrors, M3U credentials and parsing, licence, adult text. */
class DataRulesTest {
    private val ctx = Context()
    private val prefs = Prefs(ctx)

    @Test fun resumeWatchedAndContinueRows() {
        val k = "dr-film"
        // Saving with a duration stores both values; markWatched then zeroes the position but
        // keeps the 60 s duration.
        prefs.savePosition(k, 5_000, 60_000)
        assertEquals(Triple(5_000L, 60_000L, false), Triple(prefs.position(k), prefs.duration(k), prefs.isWatched(k)))
        prefs.markWatched(k)
        assertEquals(Triple(0L, 60_000L, true), Triple(prefs.position(k), prefs.duration(k), prefs.isWatched(k)))
        prefs.savePosition(k, 7_000)  // a new resume point clears the mark, keeps the duration
        assertEquals(Triple(7_000L, 60_000L, false), Triple(prefs.position(k), prefs.duration(k), prefs.isWatched(k)))
        prefs.savePosition(k, 0)
        assertEquals(0L, prefs.position(k))

        // Cleared first because the continue row persists in prefs.
        prefs.clearContinue()
        (1..22).forEach { prefs.touchContinue("c$it") }
        prefs.touchContinue("c10")
        val row = prefs.continueKeys()
        assertEquals(20, row.size)
        assertEquals(listOf("c10", "c22", "c21"), row.take(3))
        assertEquals(1, row.count { it == "c10" })
        assertFalse("c1" in row)
        prefs.dropContinue("c22")
        assertEquals(listOf("c10", "c21"), prefs.continueKeys().take(2))
        (1..31).forEach { prefs.addRecent("r$it") }
        assertEquals(30, prefs.recent().size)
        assertEquals("r31", prefs.recent().first())

        prefs.setSeriesLast("dr-s", "ep5", "S1 E5 Ad")
        assertEquals("ep5" to "S1 E5 Ad", prefs.seriesLast("dr-s"))

        // a save that cannot replace the file reports failure
        val taken = kotlin.io.path.createTempDirectory().toFile().resolve("p.json").apply { mkdir(); resolve("x").writeText("") }
        assertFalse(JsonPrefs(taken).edit().putLong("pos:$k", 1).commit())
    }

    @Test fun savedSourceKeepsItsBackups() {
        val old = prefs.config
        try {
            val c = SourceConfig(SourceType.M3U, m3uUrl = "http://h/get.php", backups = listOf("http://b1", "http://b2"))
            prefs.config = c
            assertEquals(c, prefs.config)
            prefs.config = c.copy(backups = emptyList())
            assertEquals(emptyList(), prefs.config!!.backups)
            // signature ignores backups, so the same source with other backups still counts as the
            // same list.
            assertEquals(c.signature(), c.copy(backups = listOf("http://x")).signature())
            prefs.config = null
            assertNull(prefs.config)
        } finally {
            // Restores whatever config the prefs held before the test.
            prefs.config = old
        }
    }

    @Test fun mirrorsOrderRewriteAndRotate() {
        // Clears remembered mirrors so ordering starts with nothing chosen.
        ctx.getSharedPreferences("mirrors", 0).edit().clear().commit()
        assertEquals(listOf("http://a", "http://b"), Mirrors.ordered(ctx, "http://a/", listOf("http://b/", "http://a", " ")))
        // use makes b active for main host a and remembers it, so ordered then puts b first.
        Mirrors.use(ctx, "http://a", "http://b/", listOf("http://a", "http://b/", "http://c"), "http://b")
        assertEquals(listOf("http://b", "http://a"), Mirrors.ordered(ctx, "http://a", listOf("http://b")))
        assertEquals(listOf("http://a"), Mirrors.ordered(ctx, "http://a", emptyList()))  // remembered host gone
        assertEquals("http://b/live/u/p/1.ts?t=1", Mirrors.rewrite("http://a/live/u/p/1.ts?t=1"))
        assertEquals("http://ab/x", Mirrors.rewrite("http://ab/x"))
        assertEquals("http://z/x", Mirrors.rewrite("http://z/x"))
        // From b, next moves to c and then wraps to a, returning true each time.
        assertTrue(Mirrors.next(ctx, "http://a"))
        assertEquals("http://c", Mirrors.active)
        assertTrue(Mirrors.next(ctx, "http://a"))
        assertEquals("http://a", Mirrors.active)  // wraps round, and is remembered
        assertEquals(listOf("http://a", "http://b"), Mirrors.ordered(ctx, "http://a", listOf("http://b")))
        // With a single host there is nothing to rotate to, so next returns false.
        Mirrors.use(ctx, "http://a", "http://a", listOf("http://a"), "http://a")
        assertFalse(Mirrors.next(ctx, "http://a"))
        Mirrors.clear()
        assertEquals("http://a/x", Mirrors.rewrite("http://a/x"))
        assertFalse(Mirrors.next(ctx, "http://a"))
    }

    @Test fun m3uXtreamCredentials() {
        // fromLink trims the link and reads username/password or user/pass from get.php, or the
        // two segments after /Playlist/, keeping scheme and port; an empty password or a plain
        // file path gives null.
        assertEquals(Creds("http://h:8080", "u", "p"), M3uXtream.fromLink(" http://h:8080/get.php?username=u&password=p&type=m3u "))
        assertEquals(Creds("http://h", "u", "p"), M3uXtream.fromLink("http://h/get.php?user=u&pass=p"))
        assertEquals(Creds("https://h", "u", "p"), M3uXtream.fromLink("https://h/Playlist/u/p/m3u_plus"))
        assertNull(M3uXtream.fromLink("http://h/get.php?username=u&password="))
        assertNull(M3uXtream.fromLink("http://h/lists/tv.m3u"))
        // fromStream takes scheme, host and port plus the two segments before a numeric id, with
        // or without 'movie' and an extension; a non-numeric id or an HLS path gives null.
        assertEquals(Creds("http://h:1", "u", "p"), M3uXtream.fromStream("http://h:1/movie/u/p/9.mp4?token=x"))
        assertEquals(Creds("http://h", "u", "p"), M3uXtream.fromStream("http://h/u/p/123"))
        assertNull(M3uXtream.fromStream("http://h/u/p/abc.ts"))
        assertNull(M3uXtream.fromStream("http://h/hls/index.m3u8"))
        val list = "#EXTM3U\n#EXTINF:-1,L\nhttp://l/u1/p1/1\n#EXTINF:-1,M\nhttp://m/movie/u2/p2/2.mp4\n#EXTINF:-1,S\nhttp://s/series/u3/p3/3.mp4\n"
        // Of the three entries, the expected credentials are the series one's, which is also the
        // last entry.
        assertEquals(Creds("http://s", "u3", "p3"), M3uXtream.fromParsed(M3uParser.parse(list.byteInputStream())))
        val c = Creds("http://s", "u", "p")
        // The key is trimmed on save, so the untrimmed URL finds it, and any other URL misses.
        M3uXtream.save(ctx, " http://list ", c)
        assertEquals(c, M3uXtream.cached(ctx, "http://list"))
        assertNull(M3uXtream.cached(ctx, "http://other"))
        M3uXtream.clear(ctx)
        assertNull(M3uXtream.cached(ctx, "http://list"))
    }

    @Test fun m3uParserSortsAndNamesEntries() {
        // The text opens with a BOM and a header holding two guide URLs; only url-tvg becomes
        // epgUrl.
        val text = "\uFEFF#EXTM3U url-tvg=\"http://g/a.xml\" x-tvg-url=\"http://g/b.xml\"\n" +
            "#EXTINF:-1 tvg-id=\"a.tr\" tvg-name=\"A, B\" tvg-logo=\"\" group-title=\"News\",A, B HD\n" +
            "http://h/live/u/p/1.ts\n" +
            "#EXTGRP:Old\n#EXTINF:-1 tvg-id=\"\",Film One\n#EXTGRP:Movies\n#EXTVLCOPT:x=y\nhttp://h/vod/f1.MKV?token=1\n" +
            "#EXTINF:-1 group-title=\"Show\" tvg-logo=\"http://i/s.png\",Show S01E01\nhttp://h/Series/u/p/5.mp4\n" +
            "http://h/plain/stream\n" +
            "#EXTINF:-1 group-title=\" \",Blank group\nhttp://h/2.ts\n"
        val r = M3uParser.parse(text.byteInputStream())
        assertEquals("http://g/a.xml", r.epgUrl)
        // The comma inside the quoted tvg-name does not split the title, the id is 'u:' plus the
        // stream URL, and the group is News.
        assertEquals(Channel("u:http://h/live/u/p/1.ts", "A, B HD", null, "News", "http://h/live/u/p/1.ts", "a.tr", null),
            r.live.getValue("News").single())
        // The #EXTGRP:Movies after the #EXTINF wins over Old before it, and the entry is a MOVIE.
        val film = r.movies.getValue("Movies").single()
        assertEquals("Film One" to VodKind.MOVIE, film.name to film.kind)
        // The entry under group Show lands in series as an EPISODE, with its tvg-logo as the
        // poster.
        val ep = r.series.getValue("Show").single()
        assertEquals(Triple("Show S01E01", VodKind.EPISODE, "http://i/s.png"), Triple(ep.name, ep.kind, ep.poster))
        // an entry without #EXTINF inherits nothing; a blank group is "Diğer"
        assertEquals(listOf("stream", "Blank group"), r.live.getValue("Diğer").map { it.name })
        // Groups keep the order in which they were first seen.
        assertEquals(listOf("News", "Diğer"), r.live.keys.toList())
    }

    @Test fun licenceStates() {
        val day = 86_400_000L
        val t = System.currentTimeMillis()
        // Applies a server reply with the given expiry, a 3-day grace and the server's 'now', then
        // reads back state and days left.
        fun st(exp: Long?, now: Long = t): Pair<License.State, Int> {
            License.apply(ctx, JSONObject().put("now", now).put("lic", JSONObject().put("exp", exp ?: JSONObject.NULL)
                .put("grace", 3 * day).put("contact", "c")))
            return License.status(ctx).let { it.state to it.daysLeft }
        }
        try {
            // Expiry 10.5 days ahead is OK with 10; 1.5 days ahead is WARN with 2; one day past is
            // GRACE with 2 of 3 grace days left; four days past is LOCKED.
            assertEquals(License.State.OK to 10, st(t + 10 * day + day / 2))
            assertEquals(License.State.WARN to 2, st(t + day + day / 2))
            assertEquals(License.State.GRACE to 2, st(t - day))
            assertEquals(License.State.LOCKED to 0, st(t - 4 * day))
            // A reply without a lic object leaves the stored locked licence in place.
            License.apply(ctx, JSONObject().put("now", t))  // a reply without a licence keeps it
            assertTrue(License.locked(ctx))
            // the server's clock counts, not the device's
            assertEquals(License.State.WARN to 5, st(t - 15 * day, now = t - 20 * day))
            assertEquals(License.State.FREE to 0, st(null))
        } finally {
            // Resets to a free licence so the context is not left locked.
            st(null, System.currentTimeMillis())
        }
    }

    @Test fun adultTextAndAccounts() {
        // Turkish and English adult words and a standalone 18+ match, while '118+' and '180' do
        // not, nor do null or blank text.
        assertTrue(listOf("Yetişkin +18", "XXX Gold", "For Adults", "18+ Gece", "Pornhub TV").all(Adult::isAdultText))
        assertFalse(listOf("Essex TV", "118+ Kanal", "Kanal 180", null, " ").any(Adult::isAdultText))

        Stubs.up()
        // Refreshing the Xtream source's account yields 30 days left and status Active.
        val a = assertNotNull(Accounts.refreshIfStale(prefs, Stubs.xtream))
        assertEquals(30L to "Active", a.daysLeft() to a.status)
        assertEquals(a.exp, Accounts.get(prefs, Stubs.m3u)?.exp)  // same server and user as the M3U link
        assertEquals(Triple("http://h:8", "u", "p"), Accounts.creds(SourceConfig(SourceType.XTREAM, server = "h:8/player_api.php", user = "u", pass = "p")))
        // An exp_date of '0' gives no days left at all (null) rather than zero.
        assertNull(Account.parse(JSONObject().put("exp_date", "0")).daysLeft())
    }

    @Test fun playerTextFormats() {
        // 3,723,000 ms is 1:02:03 and 245,000 ms is 4:05 with no hour part; a negative time shows
        // 0:00.
        assertEquals(listOf("1:02:03", "4:05", "0:00"), listOf(3_723_000L, 245_000L, -5L).map(::fmtTime))
        // UTF-8 text misread as Latin-1 is repaired, blank text takes the fallback, and text
        // already holding Ğ is left as is.
        assertEquals("Türkçe", decodeMediaText("TÃ¼rkÃ§e", "x"))
        assertEquals("Ses 1", decodeMediaText("  ", "Ses 1"))
        assertEquals("Ğ Ã¼", decodeMediaText("Ğ Ã¼", "x"))
    }
}
