/*
 * Persists the app's source configuration, playback state and user settings in one private
 * SharedPreferences file. Each property or method maps to a single key, or to a key family built
 * from a prefix plus an item key. Every write goes through edit() and then apply(), so the
 * in-memory value changes at once and the disk write happens asynchronously. Lists such as recent,
 * continue and backups are stored as newline-joined strings and split back on read, so their
 * entries must not contain newlines. The per-item families pos:, dur: and done: are shared by
 * savePosition, markWatched and isWatched, which cooperate only through these key strings.
 */
package com.seltator.player.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Tiny SharedPreferences wrapper for the source + playback state. */
class Prefs(ctx: Context) {
    /**
     * Using the application context means this instance keeps no reference to the Context it was
     * handed.
     */
    private val sp: SharedPreferences =
        ctx.applicationContext.getSharedPreferences("seltator", Context.MODE_PRIVATE)

    /** The "type" key marks whether a source is configured at all. */
    var config: SourceConfig?
        get() {
            // Returns null when no type is stored.
            val t = sp.getString("type", null) ?: return null
            // A stored name that no longer matches any SourceType constant also returns null,
            // because valueOf throws and runCatching turns that into null.
            val type = runCatching { SourceType.valueOf(t) }.getOrNull() ?: return null
            // Every other field falls back to an empty string. Backups drop blank lines, so an
            // empty stored string gives an empty list rather than a single empty entry, and
            // "a\n\nb" reads back as [a, b].
            return SourceConfig(
                type = type,
                server = sp.getString("server", "") ?: "",
                user = sp.getString("user", "") ?: "",
                pass = sp.getString("pass", "") ?: "",
                m3uUrl = sp.getString("m3u", "") ?: "",
                epgUrl = sp.getString("epg", "") ?: "",
                backups = (sp.getString("backups", "") ?: "")
                    .split("\n").filter { it.isNotBlank() },
            )
        }
        set(v) {
            sp.edit().apply {
                // Clearing removes only "type"; the other keys stay stored, but the getter ignores
                // them because it checks "type" first.
                if (v == null) remove("type") else {
                    putString("type", v.type.name)
                    putString("server", v.server)
                    putString("user", v.user)
                    putString("pass", v.pass)
                    putString("m3u", v.m3uUrl)
                    putString("epg", v.epgUrl)
                    // Joining with a newline mirrors the getter's split, so each backup must be a
                    // single line to come back as one entry.
                    putString("backups", v.backups.joinToString("\n"))
                }
            }.apply()
        }

    /** Stable per-device id, generated once and then kept. */
    fun deviceSeed(): String = sp.getString("deviceSeed", null) ?: UUID.randomUUID().toString().also {
        // The seed is written only when none is stored yet, so later calls return this same value.
        sp.edit().putString("deviceSeed", it).apply()
    }

    /** Cached remote-playlist list. */
    var remotePlaylists: String?
        get() = sp.getString("rmLists", null)
        set(v) = sp.edit().putString("rmLists", v).apply()
    /** Last seen remote config revision. */
    var remoteRev: Int
        get() = sp.getInt("rmRev", 0)
        set(v) = sp.edit().putInt("rmRev", v).apply()

    var remoteActive: String?
        get() = sp.getString("rmActive", null)
        set(v) = sp.edit().putString("rmActive", v).apply()
    var remoteFirst: String?
        get() = sp.getString("rmFirst", null)
        set(v) = sp.edit().putString("rmFirst", v).apply()
    /** Last remote load failure. */
    var remoteError: String?
        get() = sp.getString("rmError", null)
        set(v) = sp.edit().putString("rmError", v).apply()

    var accounts: String?
        get() = sp.getString("accounts", null)
        set(v) = sp.edit().putString("accounts", v).apply()

    /** Day of the last expiry warning. */
    var expiryWarnDay: Int
        get() = sp.getInt("expWarn", 0)
        set(v) = sp.edit().putInt("expWarn", v).apply()

    /** When the updater last ran. */
    var updateCheckedAt: Long
        get() = sp.getLong("updAt", 0L)
        set(v) = sp.edit().putLong("updAt", v).apply()

    var updateReadyCode: Int
        get() = sp.getInt("updReady", 0)
        set(v) = sp.edit().putInt("updReady", v).apply()

    /** Device holder details. */
    var ownerName: String
        get() = sp.getString("ownerName", "") ?: ""
        set(v) = sp.edit().putString("ownerName", v).apply()
    var ownerPhone: String
        get() = sp.getString("ownerPhone", "") ?: ""
        set(v) = sp.edit().putString("ownerPhone", v).apply()
    var ownerAsked: Boolean
        get() = sp.getBoolean("ownerAsked", false)
        set(v) = sp.edit().putBoolean("ownerAsked", v).apply()
    /** Id of the last applied remote command. */
    var remoteCmdDone: String?
        get() = sp.getString("rmCmdDone", null)
        set(v) = sp.edit().putString("rmCmdDone", v).apply()
    /** Last update error. */
    var updateError: String?
        get() = sp.getString("updErr", null)
        set(v) = sp.edit().putString("updErr", v).apply()

    // ── Favorites ───────────────────────────────────────────────────────
    private fun favs(): Set<String> = sp.getStringSet("favs", null) ?: emptySet()
    fun isFav(key: String): Boolean = favs().contains(key)
    fun toggleFav(key: String): Boolean {
        // Copying into a new HashSet leaves the set returned by getStringSet unmodified and gives
        // putStringSet a separate instance to store.
        val s = HashSet(favs())
        // remove returns true when the key was present, so the call flips state: a present key is
        // removed and false is returned, and an absent key is added and true is returned.
        val nowOn = if (s.remove(key)) false else { s.add(key); true }
        sp.edit().putStringSet("favs", s).apply()
        return nowOn
    }

    // ── Recently opened (newest first) ──────────────────────────────────
    fun recent(): List<String> =
        (sp.getString("recent", "") ?: "").split("\n").filter { it.isNotEmpty() }

    fun addRecent(key: String) {
        // Removing the key before inserting it at the front avoids duplicates, and the list is
        // capped at 30. For example, [a, b, c] with b added becomes [b, a, c]. When a new key
        // joins a full list, the oldest entry is dropped.
        val updated = recent().toMutableList().apply { remove(key); add(0, key) }.take(30)
        sp.edit().putString("recent", updated.joinToString("\n")).apply()
    }

    fun clearRecent() { sp.edit().remove("recent").apply() }

    // ── Settings ────────────────────────────────────────────────────────
    var assistant: Boolean
        get() = sp.getBoolean("assistant", true)
        set(v) = sp.edit().putBoolean("assistant", v).apply()

    /**
     * toSet hands callers a copy rather than the instance held by SharedPreferences.
     */
    var teams: Set<String>
        get() = sp.getStringSet("teams", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("teams", v).apply()

    var searchKinds: Set<String>
        get() = sp.getStringSet("searchKinds", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("searchKinds", v).apply()

    /** Live preview in the channel list. On by default. */
    var livePreview: Boolean
        get() = sp.getBoolean("livePreview", true)
        set(v) = sp.edit().putBoolean("livePreview", v).apply()

    /** Last opened live channel. */
    var lastLive: String?
        get() = sp.getString("lastLive", null)
        set(v) = sp.edit().putString("lastLive", v).apply()

    // ── Network profile ─────────────────────────────────────────────────
    var netProfile: String
        get() = sp.getString("netProfile", "dengeli") ?: "dengeli"
        set(v) = sp.edit().putString("netProfile", v).apply()

    // ── Codec + track choices ──────────────────────────────────────────
    /** Per-codec (mime) decoder choice; "auto" is stored as an absent key. */
    fun decoderMode(mime: String): String =
        sp.getString("dec:$mime", Codecs.AUTO) ?: Codecs.AUTO
    fun setDecoderMode(mime: String, mode: String) { sp.edit().apply {
        // "auto" deletes the key so that decoderMode's default returns "auto" again.
        if (mode == Codecs.AUTO) remove("dec:$mime") else putString("dec:$mime", mode)
    }.apply() }

    /** Remembered track choice per track type and item key. */
    fun trackChoice(type: String, key: String): String? = sp.getString("tr$type:$key", null)
    /**
     * The key is the prefix, the type and the item key run together. Type "audio" with key "k1"
     * gives "traudio:k1".
     */
    fun setTrackChoice(type: String, key: String, v: String) {
        sp.edit().putString("tr$type:$key", v).apply()
    }

    /** Chosen online subtitle id; 0 = none. */
    fun onlineSub(key: String): Long = sp.getLong("osub:$key", 0L)
    fun setOnlineSub(key: String, id: Long) {
        // An id of zero or below removes the entry, so onlineSub reports 0 for it.
        sp.edit().apply { if (id > 0) putLong("osub:$key", id) else remove("osub:$key") }.apply()
    }

    /** Harici altyazı senkron ofseti (ms). */
    fun subOffset(key: String): Int = sp.getInt("osubOff:$key", 0)
    /**
     * Unlike setOnlineSub, an offset of zero is stored rather than removed. Reading it back gives
     * the same 0 either way.
     */
    fun setSubOffset(key: String, ms: Int) { sp.edit().putInt("osubOff:$key", ms).apply() }

    var audioLang: String?
        get() = sp.getString("audioLang", null)
        set(v) = sp.edit().putString("audioLang", v).apply()
    var textLang: String?
        get() = sp.getString("textLang", null)
        set(v) = sp.edit().putString("textLang", v).apply()

    var subSize: Int
        get() = sp.getInt("subSize", 1)
        set(v) = sp.edit().putInt("subSize", v).apply()
    var subBackground: Boolean
        get() = sp.getBoolean("subBg", false)
        set(v) = sp.edit().putBoolean("subBg", v).apply()
    var resizeMode: Int
        get() = sp.getInt("resizeMode", 0)
        set(v) = sp.edit().putInt("resizeMode", v).apply()
    var frameRateMatch: Boolean
        get() = sp.getBoolean("frameRateMatch", false)
        set(v) = sp.edit().putBoolean("frameRateMatch", v).apply()
    var tunneling: Boolean
        get() = sp.getBoolean("tunneling", false)
        set(v) = sp.edit().putBoolean("tunneling", v).apply()
    var audioPassthrough: Boolean
        get() = sp.getBoolean("audioPassthrough", false)
        set(v) = sp.edit().putBoolean("audioPassthrough", v).apply()

    // ── Resume positions + continue-watching + series tracking ──────────
    fun position(key: String): Long = sp.getLong("pos:$key", 0)
    /**
     * Returns 0 when no positive duration was ever saved for the key.
     */
    fun duration(key: String): Long = sp.getLong("dur:$key", 0)

    fun savePosition(key: String, pos: Long, duration: Long = 0) {
        sp.edit().apply {
            // A position of zero or below deletes the resume point. In that case the watched mark
            // and the stored duration are left as they were.
            if (pos <= 0) remove("pos:$key") else putLong("pos:$key", pos)
            // A new resume point clears the watched mark.
            if (pos > 0) remove("done:$key")
            // The duration is written only when positive. Calling savePosition(k, 5000) without a
            // duration therefore keeps the previously stored duration.
            if (duration > 0) putLong("dur:$key", duration)
        }.apply()
    }

    /** Drops the resume point and flags the item as watched. */
    fun markWatched(key: String) {
        // Both changes go into one edit, so the resume point and the watched flag are applied
        // together.
        sp.edit().remove("pos:$key").putBoolean("done:$key", true).apply()
    }

    fun isWatched(key: String): Boolean = sp.getBoolean("done:$key", false)

    fun continueKeys(): List<String> =
        (sp.getString("continue", "") ?: "").split("\n").filter { it.isNotEmpty() }

    fun touchContinue(key: String) {
        // Works like addRecent, with the key moved to the front without duplicates, but the list
        // is capped at 20 entries.
        val updated = continueKeys().toMutableList().apply { remove(key); add(0, key) }.take(20)
        sp.edit().putString("continue", updated.joinToString("\n")).apply()
    }

    fun dropContinue(key: String) {
        val updated = continueKeys().toMutableList()
        // Writes only when the key was actually present, so dropping an unknown key leaves storage
        // untouched.
        if (updated.remove(key)) sp.edit().putString("continue", updated.joinToString("\n")).apply()
    }

    fun clearContinue() { sp.edit().remove("continue").apply() }

    /** Last-watched episode of a series → (episodeKey, label), or null. */
    fun seriesLast(seriesKey: String): Pair<String, String>? {
        // The value has the form "episodeKey\nlabel", as written by setSeriesLast.
        val v = sp.getString("sl:$seriesKey", null) ?: return null
        val k = v.substringBefore('\n')
        // A value with an empty first line yields null. A value without a newline yields an empty
        // label, because substringAfter falls back to "". For example, "ep5\nS1 E5" becomes (ep5,
        // S1 E5).
        return if (k.isEmpty()) null else k to v.substringAfter('\n', "")
    }

    fun setSeriesLast(seriesKey: String, episodeKey: String, label: String) {
        // The episode key must not contain a newline, because the reader splits at the first one.
        // The label may contain newlines, since everything after the first newline is kept.
        sp.edit().putString("sl:$seriesKey", "$episodeKey\n$label").apply()
    }
}
