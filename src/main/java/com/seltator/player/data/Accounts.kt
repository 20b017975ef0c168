/*
 * Keeps per-account details as one JSON object in Prefs.accounts, keyed by the server base and
 * user name. creds pulls server, user and password from an Xtream source, or from the username and
 * password query parameters of an M3U URL. get, put and refreshIfStale all build their key from
 * that result. refreshIfStale asks XtreamApi again only when the cached entry is old and no
 * attempt for that key was made recently.
 */
package com.seltator.player.data

import android.net.Uri
import org.json.JSONObject

object Accounts {
    /**
     * Time of the last refresh attempt for each key. It is held in memory only, so it starts empty
     * after a process restart.
     */
    private val lastTry = HashMap<String, Long>()
    private const val STALE_MS = 6L * 60 * 60 * 1000   // 6 saat
    private const val RETRY_MS = 30L * 60 * 1000       // denemeler arası en az 30 dk

    /** (server, user, pass) — Xtream kaynağından ya da M3U adresinin username/password parametrelerinden, yoksa null. */
    fun creds(c: SourceConfig): Triple<String, String, String>? {
        if (c.type == SourceType.XTREAM)
            return if (c.server.isNotBlank() && c.user.isNotBlank())
                Triple(XtreamApi.normalize(c.server), c.user, c.pass) else null
        val u = runCatching { Uri.parse(c.m3uUrl.trim()) }.getOrNull() ?: return null
        val user = u.getQueryParameter("username")?.ifBlank { null } ?: return null
        val pass = u.getQueryParameter("password")?.ifBlank { null } ?: return null
        val port = if (u.port > 0) ":${u.port}" else ""
        return Triple("${u.scheme}://${u.host}$port", user, pass)
    }

    private fun key(base: String, user: String) = "${base.trimEnd('/').lowercase()}|$user"

    /**
     * Missing or unparsable stored JSON becomes an empty object, so the next put replaces it.
     */
    private fun all(prefs: Prefs): JSONObject =
        runCatching { JSONObject(prefs.accounts ?: "{}") }.getOrDefault(JSONObject())

    fun get(prefs: Prefs, c: SourceConfig): Account? {
        val (base, user, _) = creds(c) ?: return null
        return all(prefs).optJSONObject(key(base, user))?.let { Account.fromJson(it) }
    }

    fun put(prefs: Prefs, base: String, user: String, a: Account) {
        val o = all(prefs); o.put(key(base, user), a.toJson()); prefs.accounts = o.toString()
    }

    /** Cache yaşlıysa yeniler; her zaman elde edebildiğini döndürür. */
    fun refreshIfStale(prefs: Prefs, c: SourceConfig): Account? {
        val (base, user, pass) = creds(c) ?: return null
        val k = key(base, user)
        val cur = get(prefs, c)
        val now = System.currentTimeMillis()
        if (cur != null && now - cur.at < STALE_MS) return cur           // güncel
        // lastTry is set before the fetch, so failed attempts are throttled too. For 30 minutes
        // this returns the cached value, which may be stale or null.
        if (now - (lastTry[k] ?: 0L) < RETRY_MS) return cur              // yeni yenilemeye değmez
        lastTry[k] = now
        // Any exception from the fetch becomes null, and the old cached value is returned.
        val fresh = runCatching { XtreamApi(base, user, pass).account() }.getOrNull()
        if (fresh != null) { put(prefs, base, user, fresh); return fresh }
        return cur
    }
}
