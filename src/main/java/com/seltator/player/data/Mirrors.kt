/*
 * Chooses and rotates between hosts serving one source. ordered ranks candidates by the host saved
 * for the primary, use saves the working host and loads the in-memory list, rewrite moves
 * sibling-host URLs onto the active host, and next cycles and saves it.
 */
package com.seltator.player.data

import android.content.Context

/**
 * Source mirrors: one provider reachable on several hosts.
 *
 * Two layers:
 *  - PERSISTENT (SharedPreferences): successful-host memory per source key,
 *    so new sessions start on the mirror that last worked.
 *  - IN-MEMORY (volatile): the active mirror and its full sibling list.
 *    Playback URLs on a sibling host can be rewritten onto the active mirror.
 */
object Mirrors {
    private const val SP = "mirrors"

    @Volatile var active: String? = null; private set
    @Volatile var all: List<String> = emptyList(); private set

    private fun norm(u: String) = u.trim().trimEnd('/')

    /** Candidate order: remembered-good host first, then the rest. */
    fun ordered(ctx: Context, primary: String, backups: List<String>): List<String> {
        val good = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(norm(primary), null)
        val cands = (listOf(norm(primary)) + backups.map(::norm))
            .filter { it.isNotEmpty() }.distinct()
        // Primary a, backups [b, a], saved b gives [b, a]; a saved host no longer listed is
        // ignored.
        return if (good != null && good in cands) listOf(good) + (cands - good) else cands
    }

    /** Remembers the working host and sets the in-memory mirror list. */
    fun use(ctx: Context, primary: String, working: String, bases: List<String>, activeBase: String?) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit().putString(norm(primary), norm(working)).apply()
        all = bases.map(::norm).distinct()
        active = activeBase?.let(::norm)
    }

    fun clear() { all = emptyList(); active = null }

    /** Rewrite a stream URL onto the active mirror (keeps path+query). */
    fun rewrite(url: String): String {
        val a = active ?: return url
        val from = all.firstOrNull { it != a && url.startsWith("$it/") } ?: return url
        return a + url.substring(from.length)
    }

    /** Advances to the next mirror and remembers it for the primary source. */
    fun next(ctx: Context, primary: String?): Boolean {
        val a = active ?: return false
        if (all.size < 2) return false
        // If active is missing, indexOf gives -1, so rotation restarts at the first entry.
        val i = all.indexOf(a)
        val nxt = all[(i + 1) % all.size]
        active = nxt
        primary?.let {
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(norm(it), nxt).apply()
        }
        return true
    }

    fun count(): Int = all.size
}
