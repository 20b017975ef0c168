/*
 * Keeps the device registered with a remote server and applies what the server sends back. A
 * six-character code and a hex token are derived from a device seed, and every exchange goes
 * through post. post sends the current state and returns the reply only when it carries "ok". sync
 * stores the returned playlists, picks the active one and may replace the stored config, while
 * parking any new command until takeCommand hands it out once. Shared state lives in Prefs and in
 * volatile fields for the cached identity, the pending command and the now-playing entry, which
 * setNow debounces before pinging.
 */
package com.seltator.player.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.seltator.player.BuildConfig
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kumanda: cihaz bir KİMLİKLE tanınır (android_id ya da yerel tohum).
 * Uygulama sunucuyla eşitlenir; listeyi, aktif listeyi ve bekleyen
 * komutları çeker.
 *
 * Sunucu "ok" dönmezse `post` null döner, `sync` hiçbir şey uygulamaz.
 */
object Remote {
    private const val TAG = "SeltatorRemote"
    /**
     * Holds exactly 32 symbols, so the "% 32" in identity always lands on one of them.
     */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    class Identity(val code: String, val token: String) {
        /**
         * Assumes at least three characters; codes from identity always have six, so "ABCDEF"
         * shows as "ABC-DEF".
         */
        val display get() = "${code.substring(0, 3)}-${code.substring(3)}"
    }

    class Playlist(val id: String, val name: String, val config: SourceConfig)
    class Command(val id: String, val type: String)

    /** Bu cihazda şu an oynatılan içerik; sunucuya bildirilir. */
    class NowPlaying(val title: String, val kind: String, val at: Long = System.currentTimeMillis())

    /**
     * post reads this from whatever thread it runs on, including the worker started by setNow.
     */
    @Volatile private var now: NowPlaying? = null
    private val nowHandler by lazy { Handler(Looper.mainLooper) }
    /**
     * The last scheduled send, kept so that a newer call can cancel it before it fires.
     */
    private var nowSend: Runnable? = null

    /**
     * Yayın değiştiğinde çağır. Anında POST ATMAZ: 4 sn bekler; bu süre içinde
     * yeni bir yayın gelirse öncekini atar. Böylece kanal listesinde gezinirken
     * her kanal için ayrı istek gitmez; yalnızca bir kanalda beklendiğinde gönderilir.
     */
    fun setNow(ctx: Context, p: NowPlaying?) {
        // Same title and kind (two nulls also match) leaves the pending send alone, so repeated
        // calls do not keep pushing it back.
        if (p?.title == now?.title && p?.kind == now?.kind) return
        now = p
        val app = ctx.applicationContext
        nowSend?.let { nowHandler.removeCallbacks(it) }
        // The runnable runs on the main looper, so the network call in ping is moved to its own
        // thread.
        val r = Runnable { Thread { ping(app) }.start() }
        nowSend = r
        nowHandler.postDelayed(r, 4000L)
    }

    /** Kimlik android_id tohumludur. android_id boşsa ya da bilinen sahte değer
     *  ("9774d56d682e549c") ise kalıcı yerel tohum (Prefs.deviceSeed) kullanılır. */
    @SuppressLint("HardwareIds")
    fun identity(ctx: Context): Identity {
        // Computed once per process; later calls return this value even if the seed would now
        // differ.
        cached?.let { return it }
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        val seed = if (raw.isNullOrBlank() || raw == "9774d56d682e549c") {
            Prefs(ctx).deviceSeed()   // kutuya özel, kalıcı tohum
        } else raw
        val h = sha256("seltator-device:$seed")
        // Each of the first six digest bytes is read unsigned (0–255) and reduced mod 32; for
        // example, byte 0x41 = 65 gives 65 % 32 = 1, which is 'B'.
        val code = (0 until 6).joinToString("") { ALPHABET[(h[it].toInt() and 0xff) % 32].toString() }
        // A different prefix gives an unrelated digest; its 32 bytes become 64 lowercase hex
        // characters.
        val token = sha256("seltator-token:$seed").joinToString("") { "%02x".format(it) }
        return Identity(code, token).also { cached = it }
    }

    /** Sunucu adresinin şema ve sondaki "/" olmadan hali (gösterim için). */
    val siteLabel: String
        get() = BuildConfig.REMOTE_URL
            .removePrefix("https://").removePrefix("http://").trimEnd('/')

    /** Kaydedilmiş uzaktan listeler; çözülemezse boş liste. */
    fun playlists(prefs: Prefs): List<Playlist> =
        runCatching { parse(JSONArray(prefs.remotePlaylists ?: "[]")) }.getOrDefault(emptyList())

    /**
     * Filled by identity on first use.
     */
    @Volatile private var cached: Identity? = null
    /**
     * Set by sync and cleared by takeCommand.
     */
    @Volatile private var pendingCmd: Command? = null

    /**
     * Sunucuyla bir eşitleme yapar. Aktif yapılandırma değiştiyse true döner
     * (çağıran taraf kanalları yeniden yükler). Bekleyen komut yalnızca burada alınır.
     */
    fun sync(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        // Hesap bilgilerini göndermeden önce tazele.
        playlists(prefs).forEach { Accounts.refreshIfStale(prefs, it.config) }
        // A failed or non-ok reply leaves the stored lists, revision and pending command
        // untouched.
        val res = post(ctx, prefs) ?: return false

        val cmd = res.optJSONObject("cmd")?.let {
            Command(it.optString("id"), it.optString("type"))
                .takeIf { c -> c.id.isNotEmpty() && c.id != prefs.remoteCmdDone }
        }
        // Overwritten on every successful sync, including with null when the reply has no new
        // command.
        pendingCmd = cmd

        val rev = res.optInt("rev", 0)
        val arr = res.optJSONArray("playlists") ?: JSONArray()
        // The command was read before this check, so commands still arrive when the revision is
        // unchanged.
        if (rev == prefs.remoteRev) return false

        val playlists = parse(arr)
        // The raw array is stored, so entries that parse skipped are skipped again each time
        // playlists reads it back.
        prefs.remotePlaylists = arr.toString()
        val firstId = playlists.firstOrNull()?.id
        val active = playlists.firstOrNull { it.id == prefs.remoteActive }
        // İlk liste aynı kaldıysa aktif liste korunur; aksi halde ilk liste seçilir.
        val target = when {
            playlists.isEmpty() -> null
            // Example: remoteFirst "a" and remoteActive "b"; a new list [a, b, c] keeps b, while
            // [d, a, b] switches to d.
            active != null && firstId == prefs.remoteFirst -> active
            else -> playlists.first()
        }
        prefs.remoteFirst = firstId
        prefs.remoteRev = rev

        var switched = false
        if (target != null) {
            prefs.remoteActive = target.id
            // Only a signature change counts as a switch and clears the stored error; the caller
            // then reloads channels.
            if (target.config.signature() != prefs.config?.signature()) {
                prefs.config = target.config
                prefs.remoteError = null
                switched = true
            } else if (target.config.backups != prefs.config?.backups) {
                // İmza aynı, yalnız yedek adresler değişti: yeniden yüklemeden güncelle.
                prefs.config = target.config
            }
        }
        // Runs again because the server may have sent lists that the first pass did not know.
        playlists.forEach { Accounts.refreshIfStale(prefs, it.config) }
        // Güncel durumu bildir.
        post(ctx, prefs)
        // True only when the stored config was replaced with a different signature.
        return switched
    }

    /** Bekleyen komutu al (varsa ve henüz alınmadıysa). */
    fun takeCommand(ctx: Context): Command? {
        val cmd = pendingCmd ?: return null
        // Cleared before reporting, so a second call returns null; the saved id makes later syncs
        // ignore the same command.
        pendingCmd = null
        val prefs = Prefs(ctx)
        prefs.remoteCmdDone = cmd.id
        post(ctx, prefs) // komutun tamamlandığını hemen bildir
        return cmd
    }

    /** Durumu bildirir; yanıttaki komutu işlemez. Hatalar yutulur. */
    fun ping(ctx: Context) { runCatching { post(ctx, Prefs(ctx)) } }

    /** Hatayı sunucuya bildirir (aktif liste varsa ve hata değiştiyse). */
    fun reportError(ctx: Context, error: String?) {
        val prefs = Prefs(ctx)
        // Nothing is sent without an active remote list or when the error is unchanged; passing
        // null clears a reported error.
        if (prefs.remoteActive == null || prefs.remoteError == error) return
        prefs.remoteError = error
        post(ctx, prefs) // hemen bildir; sıradaki sync'i bekleme
    }

    /** Aktif listenin adı; eşleşen liste yoksa "Listem", yapılandırma yoksa "Liste yok". */
    fun activeName(prefs: Prefs): String {
        val cfg = prefs.config
        return if (cfg != null)
            // The name is used only if the active id matches and its config still has the stored
            // signature; otherwise "Listem".
            playlists(prefs).find { it.id == prefs.remoteActive && it.config.signature() == cfg.signature() }?.name
                ?: "Listem"
        else "Liste yok"
    }

    /** Elle seçim. */
    fun select(prefs: Prefs, p: Playlist) {
        // Nothing is sent here; the server sees the choice in the next post.
        prefs.remoteActive = p.id
        prefs.remoteError = null
        prefs.config = p.config
    }

    // ─────────────────────────────────────────────────────────── ağ
    private fun post(ctx: Context, prefs: Prefs): JSONObject? {
        // Every request carries the code and token from identity.
        val id = identity(ctx)
        val body = JSONObject()
            .put("code", id.code).put("token", id.token).put("model", DeviceInfo.model)
            .put("app", BuildConfig.VERSION_NAME).put("applied", prefs.remoteRev).put("error", prefs.remoteError ?: JSONObject.NULL)
            .put("active", prefs.remoteActive ?: JSONObject.NULL).put("vc", BuildConfig.VERSION_CODE).put("sdk", DeviceInfo.sdk)
            .put("done", prefs.remoteCmdDone ?: JSONObject.NULL)
            .put("now", now?.let { n ->
                JSONObject().put("t", n.title).put("k", n.kind)
                    .put("g", activeName(prefs)).put("at", n.at)
            } ?: JSONObject.NULL)
            // Uzaktan listelerde bulunmayan yerel yapılandırma da gönderilir.
            .put("local", prefs.config?.let { c ->
                if (playlists(prefs).none { it.config.signature() == c.signature() })
                    // Sent only when the stored config matches no remote playlist by signature.
                    JSONObject().put("type", c.type.name).put("server", c.server).put("user", c.user)
                        .put("pass", c.pass).put("m3uUrl", c.m3uUrl).put("epgUrl", c.epgUrl) else null
            } ?: JSONObject.NULL)
            .put("owner", prefs.ownerName).put("ownerPhone", prefs.ownerPhone)
            // Bu cihazdaki listelerin hesap bilgileri.
            .put("subs", JSONObject().also { o ->
                playlists(prefs).forEach { p ->
                    Accounts.get(prefs, p.config)?.let { o.put(p.id, it.toJson()) }
                }
            })

        return try {
            // Trimming the trailing slash keeps the path from being doubled.
            val url = BuildConfig.REMOTE_URL.trimEnd('/') + "/api/device/sync"
            val res = JSONObject(Http.postJson(url, body.toString()))
            // License.apply sees only replies marked ok.
            if (res.optBoolean("ok")) res.also { License.apply(ctx, it) } else null
        } catch (e: Exception) {
            // Any failure, including a reply that is not valid JSON, returns null, which callers
            // treat like a non-ok reply.
            Log.i(TAG, "sync yapılamadı: ${e.message}") // sessiz düşer; uygulama etkilenmez
            null
        }
    }

    /**
     * Entries that are not objects or lack "config" are skipped; a missing id or name becomes an
     * empty string.
     */
    private fun parse(arr: JSONArray): List<Playlist> = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val c = o.optJSONObject("config") ?: return@mapNotNull null
        Playlist(o.optString("id"), o.optString("name"), SourceConfig(
            type = if (c.optString("type") == "M3U") SourceType.M3U else SourceType.XTREAM,
            server = c.optString("server"), user = c.optString("user"), pass = c.optString("pass"),
            m3uUrl = c.optString("m3uUrl"), epgUrl = c.optString("epgUrl"),
            // Yedek adresler; yalnız "http" ile başlayanlar alınır.
            backups = c.optJSONArray("backups")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.startsWith("http", true) }
            } ?: emptyList(),
        ))
    }

    /**
     * Returns the 32 raw digest bytes; identity and the token both use it.
     */
    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
}
