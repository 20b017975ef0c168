/*
 * Recovers an Xtream base URL, username and password for an M3U playlist and keeps one such result
 * in shared preferences. fromLink reads the playlist link itself, fromStream matches one stream
 * URL against two patterns, and fromParsed feeds a parsed playlist's URLs to fromStream until one
 * matches. cached and save key the stored result by the trimmed playlist link.
 */
package com.seltator.player.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import org.json.JSONObject

/**
 * Derives Xtream credentials (base URL + user + pass) from an M3U source:
 * from the playlist link itself, or from the stream URLs already present in
 * the parsed playlist. The result can be cached per playlist link.
 */
object M3uXtream {

    data class Creds(val base: String, val user: String, val pass: String)

    // http(s)://host[:port]/(live|movie|series|timeshift)/USER/PASS/id.ext
    // — the standard Xtream stream URL shape (query strings are stripped
    //   before matching so ?token=/?md5= variants still match).
    // USER/PASS are [^/?#]+ so a non-empty segment is required.
    private val streamRe = Regex(
        "^(https?://[^/?#]+)/(?:live|movie|series|timeshift)/([^/?#]+)/([^/?#]+)/[^/?#]+$",
        RegexOption.IGNORE_CASE
    )
    // Shorthand shape: http(s)://host[:port]/USER/PASS/id[.ext]
    private val shortLiveRe = Regex(
        "^(https?://[^/?#]+)/([^/?#]+)/([^/?#]+)/\\d+(?:\\.[a-z0-9]+)?$",
        RegexOption.IGNORE_CASE
    )

    // Xtream-API "get URL" endpoints take creds as query params.
    fun fromLink(url: String): Creds? {
        /**
         * Any parse failure or missing host yields null instead of throwing.
         */
        val u = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return null
        val host = u.host ?: return null
        val scheme = u.scheme ?: "http"
        val base = "$scheme://$host" + (if (u.port > 0) ":${u.port}" else "")
        /**
         * Full parameter names win over the short forms; blank values count as missing, so the
         * path form is tried next.
         */
        val user = (u.getQueryParameter("username") ?: u.getQueryParameter("user"))
            ?.takeIf { it.isNotBlank() }
        val pass = (u.getQueryParameter("password") ?: u.getQueryParameter("pass"))
            ?.takeIf { it.isNotBlank() }
        if (user != null && pass != null) return Creds(base, user, pass)
        // Path-segment form instead of query params:
        // http(s)://host/(playlist|get|m3u|m3u_plus|list)/USER/PASS/…
        val seg = u.pathSegments
        val kinds = setOf("playlist", "get", "m3u", "m3u_plus", "list")
        /**
         * The first segment is compared case-insensitively; segments after the password are
         * ignored.
         */
        if (seg.size >= 3 && seg[0].lowercase() in kinds) {
            return Creds(base, seg[1], seg[2])
        }
        return null
    }

    fun fromStream(url: String): Creds? {
        val clean = url.trim().substringBefore('?')
        streamRe.find(clean)?.let { m ->
            return Creds(m.groupValues[1], m.groupValues[2], m.groupValues[3])
        }
        // Tried second, so typed URLs such as /movie/u/p/9.mp4 are read by streamRe; the shorthand
        // needs a numeric final id.
        shortLiveRe.find(clean)?.let { m ->
            return Creds(m.groupValues[1], m.groupValues[2], m.groupValues[3])
        }
        return null
    }

    /** First creds found inside a parsed playlist; series, then movies, then live. */
    fun fromParsed(r: M3uParser.Result): Creds? {
        // Each loop returns from fromParsed at the first matching URL; entries with a null url are
        // skipped.
        for (eps in r.series.values) for (e in eps) e.url?.let { fromStream(it)?.let { c -> return c } }
        for (items in r.movies.values) for (m in items) m.url?.let { fromStream(it)?.let { c -> return c } }
        for (chs in r.live.values) for (c in chs) fromStream(c.url)?.let { cc -> return cc }
        return null
    }

    // ── cache ────────────────────────────────────────────────────────────────
    // Remembers which M3U link resolved to which Xtream creds, so the next
    // open of the same playlist can skip deriving them again.
    private const val KEY = "m3uXtream"
    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("seltator", Context.MODE_PRIVATE)

    fun cached(ctx: Context, m3u: String): Creds? = runCatching {
        // The inner return leaves cached with null when nothing is stored; malformed JSON or
        // missing fields also end in null.
        val o = JSONObject(sp(ctx).getString(KEY, null) ?: return null)
        if (o.optString("m3u") != m3u.trim()) return null
        Creds(o.getString("base"), o.getString("user"), o.getString("pass"))
    }.getOrNull()

    fun save(ctx: Context, m3u: String, c: Creds) {
        // Only one entry exists, so this replaces creds saved for any other link.
        sp(ctx).edit().putString(KEY, JSONObject()
            .put("m3u", m3u.trim())
            .put("base", c.base).put("user", c.user).put("pass", c.pass).toString()).apply()
    }

    fun clear(ctx: Context) { sp(ctx).edit().remove(KEY).apply() }
}
